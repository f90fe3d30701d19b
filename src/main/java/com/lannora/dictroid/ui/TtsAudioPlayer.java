/*
 * Speaks an entry's key through the shared text-to-speech holder, so playAudio can start, stop and
 * poll it like recorded audio.
 */
package com.lannora.dictroid.ui;

import java.util.Locale;

class TtsAudioPlayer implements com.lannora.dictroid.util.SyllablePlayer {

	final BrowseController owner;
	private final String text;
	private final Locale locale;

	TtsAudioPlayer(BrowseController owner,
			String text, Locale locale) {
		this.owner = owner;
		this.text = text;
		this.locale = locale;
	}

	@Override
	public void stop() {
		// Calls shutdown on the shared holder itself, not on anything specific to this player's
		// text.
		TtsControllerHolder.getInstance().shutdown();
	}

	@Override
	public void play() {
		TtsControllerHolder.getInstance().speak(text, locale, owner.activity);
	}

	@Override
	public boolean isPlaying() {
		return TtsControllerHolder.getInstance().isSpeaking();
	}
}
