package com.lannora.dictroid.ui;

import java.util.Locale;

class TtsSpeakOnInit implements TtsReadyCallback {

	final TtsControllerImpl	owner;

	private final String		text;

	TtsSpeakOnInit(final TtsControllerImpl tcs, final String t) {
		owner = tcs;
		text = t;
	}

	@Override
	public void onReady(final LocaleAvailabilityChecker checker) {
		// Once ready, passes the pending text to the checker with Locale.ENGLISH.
		checker.isLocaleSupported(this.text, Locale.ENGLISH);
	}

}
