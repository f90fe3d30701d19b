/*
 * Playback control: start, stop, and ask whether playback is running.
 */
package com.lannora.dictroid.util;

public interface SyllablePlayer {

	void play();

	void stop();

	boolean isPlaying();
}
