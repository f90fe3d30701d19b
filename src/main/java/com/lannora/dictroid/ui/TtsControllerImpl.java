/*
 * Forwards each TtsController call to TtsManager, guarding every use of its static instance
 * against null.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Intent;

import java.util.Locale;

/**
 * The implementation of {@link TtsController}.
 */
class TtsControllerImpl implements TtsController {

	@Override
	public void onActivityResult(final int resultCode, final Intent data, final Activity activity) {
		TtsManager.handleCheckResult(resultCode, data, activity);
	}

	@Override
	public void setDialogHost(final DialogHelper dialogHost) {
		TtsManager.ensureTtsEnabled(dialogHost);
	}

	@Override
	public boolean isSpeaking() {
		return null == TtsManager.instance ? false : TtsManager.instance.isSpeaking();
	}

	@Override
	public void speak(final String text, final Locale locale, final Activity activity) {
		// With no engine yet and an activity given, the request waits in a TtsSpeakOnInit; with no
		// activity it is dropped.
		if (null == TtsManager.instance) {
			// not initialised yet: speak once ready
			if (null != activity) {
				final TtsReadyCallback callback = new TtsSpeakOnInit(this, text, locale);
				TtsManager.requestTts(activity, callback);
			}
			return;
		}
		// Once an engine exists, the text and locale go straight to isLocaleSupported, and its
		// result is ignored.
		TtsManager.instance.isLocaleSupported(text, locale);
	}

	@Override
	public void shutdown() {
		if (null != TtsManager.instance)
			TtsManager.instance.stop();
	}
}
