/*
 * Forwards every download event unchanged to the wrapped listener, so the listener given to
 * AudioDownloadTaskFactory.create gets the downloader's entry, byte, start, done, error and cancel
 * events.
 */
package com.lannora.dictroid.subject.zh;

import com.lannora.dictroid.download.DownloadListener;

import java.util.zip.ZipEntry;

class DelegatingDownloadCallback extends DownloadListener {

    final AudioDownloadTaskFactory factory;

    /**
     * Receives every call with the same arguments; the wrapper adds no filtering or reordering of
     * its own.
     */
    private final DownloadListener delegate;

    DelegatingDownloadCallback(AudioDownloadTaskFactory factory, DownloadListener delegate) {
        this.factory = factory;
        this.delegate = delegate;
    }

    @Override
    public void onEntry(ZipEntry entry) {
        delegate.onEntry(entry);
    }

    @Override
    public void onBytes(long count) {
        delegate.onBytes(count);
    }

    @Override
    public void onStart(long bytesTotal, int statusCode) {
        delegate.onStart(bytesTotal, statusCode);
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
