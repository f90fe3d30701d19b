/*
 * Completion callback for a file player. It records lastCompletionTime, which playFile uses to
 * space out the next start, and hands the player and the optional temp file to a ReleaseRunnable.
 * When the player is still current, it advances to currentIndex + 1 and clears playing once the
 * list is finished.
 */
package com.lannora.dictroid.audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;

class FileCompletionListener implements MediaPlayer.OnCompletionListener {

    FileCompletionListener(AudioPlayer audioPlayer,
                                  boolean hasTempFile, File file) {
        this.audioPlayer = audioPlayer;
        this.deleteWhenDone = hasTempFile;
        this.file = file;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        audioPlayer.lastCompletionTime = System.currentTimeMillis();
        // Release and deletion run on a new thread after a delay, so this callback returns at once
        // and the next file can begin.
        new Thread(new ReleaseRunnable(this, player, deleteWhenDone, file)).start();
        if (player != audioPlayer.mediaPlayer) {
            Log.i(AudioPlayer.TAG, "Already moved on to another mp. Old: "
                    + player.toString());
        } else {
            audioPlayer.mediaPlayer = null;
            if (!audioPlayer.playIndex(audioPlayer.currentIndex + 1)) audioPlayer.playing = false;
        }
    }

    private final File file;
    private final boolean deleteWhenDone;
    final AudioPlayer audioPlayer;
}
