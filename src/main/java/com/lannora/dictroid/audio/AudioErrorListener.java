/*
 * Reports playback errors from the AudioPlayer's current MediaPlayer, with the error codes, file
 * and time, and ignores errors from players that have already been replaced.
 */
package com.lannora.dictroid.audio;

import android.media.MediaPlayer;
import android.util.Log;

import com.lannora.dictroid.util.ErrorReporter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class AudioErrorListener implements MediaPlayer.OnErrorListener {
	final AudioPlayer player;
	private final File file;
	
	AudioErrorListener(AudioPlayer player, File file) {
		this.player = player;
		this.file = file;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// An error from a stale player returns true, which marks it as handled so nothing else
		// reacts to it.
		if (mp != this.player.mediaPlayer) {
			Log.i(AudioPlayer.TAG, "Already moved on to another mp. Old: " + mp.toString());
			return true;
		}
		Map<String, String> errInfo = new HashMap<String, String>();
		errInfo.put("what", String.valueOf(what));
		errInfo.put("extra", String.valueOf(extra));
		errInfo.put("file", String.valueOf(file));
		errInfo.put("timestamp", String.valueOf(System.currentTimeMillis()));
		ErrorReporter.logErrorAndReport("playError", null, errInfo, null);
		// Returning false lets MediaPlayer go on to call its completion listener.
		return false;
	}
}
