package com.lannora.dictroid.ui;

import java.util.Locale;

class TtsSpeakOnInit implements TtsReadyCallback {

	final TtsControllerImpl	owner;

	private final String		text;

	private final Locale		locale;

	TtsSpeakOnInit(final TtsControllerImpl tcs, final String t, final Locale l) {
		owner = tcs;
		text = t;
		locale = l;
	}

	@Override
	public void onReady(final LocaleAvailabilityChecker checker) {
		// Once ready, passes the pending text to the checker in the locale it was requested with.
		checker.isLocaleSupported(this.text, this.locale);
	}

}
