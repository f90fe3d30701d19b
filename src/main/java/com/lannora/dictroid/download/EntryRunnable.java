/*
 * Holds a zip entry and passes it to the listener's onEntry when run on the handler thread.
 */
package com.lannora.dictroid.download;

import java.util.zip.ZipEntry;

class EntryRunnable implements Runnable {
    final DownloadListener owner;
    private final ZipEntry entry;

    EntryRunnable(DownloadListener owner, ZipEntry entry) {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public void run() {
        owner.onEntry(entry);
    }
}
