package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Intent;

import java.util.Locale;

/**
 * A controller for the {@link TtsManager} class. The implementation used depends on the API level.
 */
public interface TtsController {
	public void onActivityResult(final int resultCode, final Intent data, final Activity activity);

	/**
	 * The implementation uses this to ensure TTS is enabled. The no-op version ignores it.
	 */
	public void setDialogHost(DialogHelper dialogHost);

	public void speak(String text, Locale locale, Activity activity);

	public boolean isSpeaking();

	public void shutdown();
}
