/*
 * Error callback for the lead-in clip player. Errors from a player that is no longer current are
 * logged and marked handled. For the current player, the what and extra codes and a timestamp are
 * reported through ErrorReporter.
 */
package com.lannora.dictroid.audio;

import android.media.MediaPlayer;
import android.util.Log;

import com.lannora.dictroid.util.ErrorReporter;

import java.util.HashMap;
import java.util.Map;

class BlankErrorListener implements MediaPlayer.OnErrorListener {

    BlankErrorListener(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player != audioPlayer.mediaPlayer) {
            Log.i(AudioPlayer.TAG, "Already moved on to another mp. Old: "
                    + player.toString());
            //already moved on to another mp
            return true;
        }
        final Map<String, String> details = new HashMap<String, String>();
        details.put("what", String.valueOf(what));
        details.put("extra", String.valueOf(extra));
        details.put("timestamp", String.valueOf(System.currentTimeMillis()));
        ErrorReporter.logErrorAndReport("playBlankError",
                null, details, null);
        // Returning false makes MediaPlayer invoke its completion listener, so
        // BlankCompletionListener still moves playback on to the first file.
        return false;
    }

    final AudioPlayer audioPlayer;
}
