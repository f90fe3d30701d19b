/*
 * Base thread for one transfer. run fetches the size and entry count, posts the start, runs the
 * subclass's transfer, then posts done or the error, and calls cleanup in every case. A volatile
 * cancelled flag, checked between steps, keeps a cancelled run silent. cancel itself interrupts
 * the thread, calls release and posts the cancel.
 */
package com.lannora.dictroid.download;

import android.util.Log;

import com.lannora.dictroid.util.Pair2;

import java.io.File;
import java.io.IOException;

public abstract class DownloadThread extends Thread implements Transfer {

    public static final String TAG = DownloadThread.class.getSimpleName();

    /**
     * the directory we are writing to
     */
    protected final File targetDir;

    /**
     * true if any existing entries should be overwritten
     */
    protected boolean overwrite = false;

    protected final DownloadListener listener;

    protected final EntryCallback entryCallback;

    protected volatile boolean cancelled = false;

    public DownloadThread(final File targetDir, final boolean overwrite,
                          final EntryCallback callback, final DownloadListener listener) {
        super();
        this.targetDir = targetDir;
        this.overwrite = overwrite;
        this.entryCallback = callback;
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.d(TAG, "Connecting...");
        if (cancelled)
            return;
        try {
            final Pair2<Long, Integer> info = fetchInfo();
            if (cancelled)
                return;
            this.listener.postStart(info.first, info.second);
            transfer();
            if (!cancelled)
                this.listener.postDone();
        } catch (final Exception e) {
            // An exception after cancel is dropped, since cancel has already posted the cancel.
            if (!cancelled)
                this.listener.postError(e);
        } finally {
            cleanup();
            Log.d(TAG, "Exiting!");
        }
    }

    @Override
    public void cancel() {
        // Before start, or after run has ended, isAlive is false, so nothing happens and no cancel
        // is posted.
        if (cancelled || !isAlive())
            return;
        Log.d(TAG, "Stopping download...");
        cancelled = true;
        this.interrupt();
        release();
        this.listener.postCancel();
        Log.d(TAG, "Download stopped.");
    }

    protected abstract void release();

    protected abstract Pair2<Long, Integer> fetchInfo();

    protected abstract void transfer() throws IOException;

    protected abstract void cleanup();

}
