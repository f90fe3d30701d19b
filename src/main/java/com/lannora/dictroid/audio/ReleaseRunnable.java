/*
 * Background task that waits about one second, then releases a finished MediaPlayer. It also
 * deletes the played file, but only when that file was a decrypted temp copy.
 */
package com.lannora.dictroid.audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;

class ReleaseRunnable implements Runnable {

    ReleaseRunnable(FileCompletionListener completionListener,
                           MediaPlayer player,
                           boolean hasTempFile,
                           File file) {
        this.completionListener = completionListener;
        this.player = player;
        this.deleteFile = hasTempFile;
        this.file = file;
    }

    @Override
    public void run() {
        try {
            // An interrupt only shortens the wait; the player is still released and the file
            // deleted.
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            Log.e(AudioPlayer.TAG, "ThreadInterrupted", ex);
        }
        player.release();
        if (deleteFile) file.delete();
    }

    private final File file;
    private final boolean deleteFile;
    private final MediaPlayer player;
    final FileCompletionListener completionListener;

}
