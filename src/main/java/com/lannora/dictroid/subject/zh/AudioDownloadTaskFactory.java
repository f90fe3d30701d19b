/*
 * Packages one audio download request: it holds the install service, the source URL, the target
 * file and an optional per-entry callback. Each create call builds a new AudioPackDownloader, and
 * that downloader's events reach the given listener through a DelegatingDownloadCallback.
 */
package com.lannora.dictroid.subject.zh;

import com.lannora.dictroid.download.AudioPackDownloader;
import com.lannora.dictroid.download.DownloadListener;
import com.lannora.dictroid.download.EntryCallback;
import com.lannora.dictroid.download.InstallTask;
import com.lannora.dictroid.download.InstallTaskFactory;

import java.io.File;
import java.net.URL;

class AudioDownloadTaskFactory implements InstallTaskFactory {

    final f service;

    private final URL url;

    private final File file;

    private final EntryCallback handler;

    AudioDownloadTaskFactory(f service, URL url, File file, EntryCallback handler) {
        this.service = service;
        this.url = url;
        this.file = file;
        this.handler = handler;
    }

    @Override
    public InstallTask create(DownloadListener listener) {
        return new AudioPackDownloader(url, file, handler, new DelegatingDownloadCallback(this,
                listener));
    }

}
