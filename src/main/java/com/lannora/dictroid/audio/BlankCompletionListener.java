/*
 * Completion callback for the lead-in clip. It parks the finished player in finishedPlayers for
 * later release and, only if that player is still current, starts the file list at index 0.
 */
package com.lannora.dictroid.audio;

import android.media.MediaPlayer;
import android.util.Log;

class BlankCompletionListener implements MediaPlayer.OnCompletionListener {

    BlankCompletionListener(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        audioPlayer.finishedPlayers.add(player);
        if (player != audioPlayer.mediaPlayer) {
            Log.i(AudioPlayer.TAG, "Already moved on to another mp. Old: " + player.toString());
        } else {
            audioPlayer.mediaPlayer = null;
            if (!audioPlayer.playIndex(0)) audioPlayer.playing = false;
        }
    }

    final AudioPlayer audioPlayer;
}
