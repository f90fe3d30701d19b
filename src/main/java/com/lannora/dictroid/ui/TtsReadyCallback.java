package com.lannora.dictroid.ui;

/**
 * Called when TTS is ready.
 */
public interface TtsReadyCallback {

	/**
	 * May be called synchronously from requestTts when the engine is already ready.
	 */
	void onReady(LocaleAvailabilityChecker checker);

}
