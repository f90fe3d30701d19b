package com.lannora.dictroid.ui;

import android.speech.tts.TextToSpeech;

/**
 * Holds a {@link TextToSpeech} object whose initialisation has not completed
 * yet.
 */
public class PendingTts {

	/**
	 * Null until handleCheckResult builds the engine. onInit treats null as a failure.
	 */
	TextToSpeech tts;

}
