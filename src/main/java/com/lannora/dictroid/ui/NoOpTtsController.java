/*
 * Satisfies TtsController with methods that do nothing; TtsControllerHolder picks it when the SDK
 * level is below 4.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Intent;

import java.util.Locale;

/**
 * A no-op implementation used below API level 4.
 */
class NoOpTtsController implements TtsController {

	@Override
	public void onActivityResult(final int resultCode, final Intent data, final Activity activity) {
	}

	@Override
	public void setDialogHost(final DialogHelper dialogHost) {
	}

	@Override
	public boolean isSpeaking() {
		// Always false, since nothing is ever spoken.
		return false;
	}

	@Override
	public void speak(final String text, final Locale locale, final Activity activity) {
	}

	@Override
	public void shutdown() {
	}

}
