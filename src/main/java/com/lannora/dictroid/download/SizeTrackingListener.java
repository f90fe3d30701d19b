/*
 * Runs on the handler thread like any DownloadListener. It writes the package-visible counters of
 * its AudioPackDownloader and then hands each event on unchanged.
 */
package com.lannora.dictroid.download;

import java.net.URL;
import java.util.zip.ZipEntry;

/**
 * Forwards events to a delegate while recording progress counts on the
 * owning downloader.
 */
class SizeTrackingListener extends DownloadListener {
    private final DownloadListener delegate;
    final AudioPackDownloader owner;
    private final URL url;

    SizeTrackingListener(AudioPackDownloader owningDownloader, URL sourceUrl,
            DownloadListener delegate) {
        this.owner = owningDownloader;
        this.url = sourceUrl;
        this.delegate = delegate;
    }

    @Override
    public void onStart(long size, int count) {
        owner.bytesTotal = size;
        // An unknown count (-1) is replaced by a fixed number chosen by URL substring. For
        // example, a URL containing "pinyinaudio" gets 2064, so progress counts entries; other
        // URLs keep -1, and progress stays in kilobytes.
        if (count < 0) {
            if (url.toString().contains("pinyinaudio")) {
                count = 2064;
            } else if (url.toString().contains("robin_base")) {
                count = 2294;
            }
        }
        owner.fileCount = count;
        owner.bytesDone = 0;
        owner.entriesDone = 0;
        delegate.onStart(size, count);
    }

    @Override
    public void onEntry(ZipEntry e) {
        // A streamed entry may report -1 for its compressed size, and such entries are skipped.
        final long size = e.getCompressedSize();
        if (size >= 0)
            owner.bytesDone += size;
        owner.entriesDone++;
        delegate.onEntry(e);
    }

    @Override
    public void onBytes(long count) {
        delegate.onBytes(count);
    }

    @Override
    public void onDone() {
        delegate.onDone();
    }

    @Override
    public void onError(Exception e) {
        delegate.onError(e);
    }

    @Override
    public void onCancel() {
        delegate.onCancel();
    }
}
