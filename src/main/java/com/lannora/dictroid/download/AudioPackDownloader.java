/*
 * Runs an audio pack install in two steps. execute starts a download that unpacks into a sibling
 * temp dir, and configure then renames that dir to the target. The wrapping listener writes the
 * progress counters, and getDownloadProgress reads them back.
 */
package com.lannora.dictroid.download;

import android.util.Log;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;

import java.io.File;
import java.net.URL;
import java.util.Collections;

public class AudioPackDownloader implements InstallTask {
    private final File targetDir;

    private final File tempDir;

    private final Transfer downloader;
    private static final String logTag = AudioPackDownloader.class
            .getSimpleName();
    /*
     * TODO: HACK: we track the total bytes/bytes completed & files, solely for
     * UI purposes
     */
    long bytesTotal = -1, bytesDone = -1;
    int fileCount = -1, entriesDone = 0;

    public AudioPackDownloader(URL url, File targetDir,
            EntryCallback entryExtractor, DownloadListener listener) {
        this.targetDir = targetDir;
        this.tempDir = new File(targetDir.getPath() + ".tmp");
        // The caller's listener is wrapped so that the counters below are updated before it sees
        // each event.
        final Transfer wrappedDownloader = DownloadFactory.create(url, tempDir,
                true, entryExtractor, new SizeTrackingListener(this, url,
                        listener));
        this.downloader = wrappedDownloader;
    }

    @Override
    public void execute() {
        ErrorReporter.logEvent("onDownloadASync", null);
        // -1/1024 is 0 in integer division, so until onStart arrives, byte-based progress reads 0
        // done out of a clamped total of 1; fileCount is not reset here.
        bytesTotal = -1;
        bytesDone = -1;
        downloader.start();
    }

    @Override
    public boolean configure() {
        // Runs before the rename so that the temp dir can take the target's place.
        AppUtils.deleteRecursively(targetDir, 2);
        Log.i(logTag, "Renaming temp dir to: " + targetDir.getPath());
        // renameTo reports failure by returning false rather than throwing, and that is the only
        // failure this method returns.
        if (!tempDir.renameTo(targetDir)) {
            Log.e(logTag, "Failed to rename temp dir to: " + targetDir.getPath());
            return false;
        }
        final int actualCount = AppUtils.listFiles(targetDir).length;
        // Only logs a warning: 24 files, or 2000 or more, pass silently, while 500 files is
        // logged; true is returned either way.
        if (actualCount != 24 && actualCount < 2000) {
            ErrorReporter.logEventNoContext("audioFileCountWarning",
                    Collections.singletonMap("numFiles", String
                            .valueOf(actualCount)));
        }
        return true;
    }

    @Override
    public DownloadProgress getDownloadProgress() {
        // Prefers entry counts once onStart has set a positive fileCount, and otherwise falls back
        // to kilobytes.
        if (fileCount > 0)
            return new DownloadProgress(entriesDone, fileCount);
        return new DownloadProgress((int) (bytesDone / 1024),
                (int) (bytesTotal / 1024));
    }

    @Override
    public DownloadProgress getConfigureProgress() {
        return new DownloadProgress((int) (bytesDone / 1024), (int) (bytesDone / 1024));
    }

    @Override
    public void cancel() {
        downloader.cancel();
    }

    @Override
    public void dispose() {
        /* no need to do anything */
    }

    @Override
    public void abortConfigure() {
        /* no need to do anything */
    }
}
