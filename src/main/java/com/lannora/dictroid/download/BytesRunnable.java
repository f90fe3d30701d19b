/*
 * Carries a running byte total onto the listener's handler thread and delivers it to onBytes
 * there.
 */
package com.lannora.dictroid.download;

class BytesRunnable implements Runnable {
    final DownloadListener owner;
    private final long bytes;

    BytesRunnable(DownloadListener owner, long bytes) {
        this.owner = owner;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        owner.onBytes(bytes);
    }
}
