/*
 * Turns download events into callbacks on one thread. Each post method wraps its arguments in a
 * Runnable and queues it on the listener's Handler, so the abstract callbacks run in post order on
 * that Handler's thread rather than on the thread doing the transfer.
 */
package com.lannora.dictroid.download;

import android.os.Handler;

import java.util.zip.ZipEntry;

public abstract class DownloadListener {
    /**
     * A Handler built with no arguments binds to the Looper of the constructing thread, so a
     * listener must be created on a thread that has one.
     */
    final private Handler handler = new Handler();

    public void postStart(long totalSize, int numFiles) {
        handler.post(new ProgressRunnable(this, totalSize, numFiles));
    }

    public void postEntry(ZipEntry e) {
        handler.post(new EntryRunnable(this, e));
    }

    public void postBytes(long count) {
        handler.post(new BytesRunnable(this, count));
    }

    public void postDone() {
        handler.post(new ConfigureRunnable(this));
    }

    public void postError(Exception e) {
        handler.post(new ErrorRunnable(this, e));
    }

    public void postCancel() {
        handler.post(new AbortRunnable(this));
    }

    /**
     * 
     * @param size
     *            size of all the data
     * @param count
     *            number of files
     */
    public abstract void onStart(long size, int count);

    public abstract void onEntry(ZipEntry e);

    public abstract void onBytes(long count);

    public abstract void onDone();

    public abstract void onError(final Exception e);

    public abstract void onCancel();
}
