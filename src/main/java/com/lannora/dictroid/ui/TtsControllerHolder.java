/*
 * Lazily creates one TtsController on first request and caches it, choosing the no-op version
 * below SDK level 4.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.util.AppUtils;

/**
 * Holds the TTS controller.
 */
public class TtsControllerHolder {

	private static TtsController	instance;

	public static TtsController getInstance() {
		return instance != null ? instance : (instance = createController());
	}

	private static TtsController createController() {
		return AppUtils.getSdkLevel() < 4 ? new NoOpTtsController() : new TtsControllerImpl();
	}

}
