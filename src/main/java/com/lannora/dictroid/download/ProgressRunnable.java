/*
 * Holds the total size and file count and passes them to the listener's onStart on the handler
 * thread.
 */
package com.lannora.dictroid.download;

class ProgressRunnable implements Runnable {
    final DownloadListener owner;
    private final long total;
    private final int count;

    ProgressRunnable(DownloadListener owner, long total, int count) {
        this.owner = owner;
        this.total = total;
        this.count = count;
    }

    @Override
    public void run() {
        owner.onStart(total, count);
    }
}
