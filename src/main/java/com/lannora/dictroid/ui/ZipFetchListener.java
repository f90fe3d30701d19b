/*
 * Forwards fetch events from a Transfer to the installer's own listener, recording progress and
 * the extracted file on the installer along the way. Each entry resets the byte count and sets
 * tempDbFile under the temporary directory. An error starts a new transfer on the next pending
 * URL; only when no URLs remain is the error forwarded.
 */
package com.lannora.dictroid.ui;

import android.util.Log;

import com.lannora.dictroid.download.DownloadListener;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;

/**
 * Listener during file download (from URL).
 * 
 */
class ZipFetchListener extends DownloadListener {

	final DownloadInstaller owner;
	private long lastProgressTime = -1;
	private final URL url;

	ZipFetchListener(final DownloadInstaller newOwner, final URL newURL) {
		this.owner = newOwner;
		this.url = newURL;
	}

	@Override
	public void onStart(final long contentLength, final int status) {
		this.owner.listener.onStart(contentLength, status);
		this.lastProgressTime = System.currentTimeMillis();
	}

	@Override
	public void onEntry(final ZipEntry entry) {
		this.owner.bytesDone = 0;
		// ZipEntry.getSize returns -1 when the size is unknown.
		this.owner.totalBytes = entry.getSize();
		this.owner.tempDbFile = resolveEntryFile(this.owner.tempFile,
				entry.getName());
		this.owner.listener.onEntry(entry);
	}

	private static File resolveEntryFile(final File baseDir, final String name) {
		final File entryFile = new File(baseDir, name);
		try {
			final String basePath = baseDir.getCanonicalPath();
			final String entryPath = entryFile.getCanonicalPath();
			// Canonical paths resolve .. and links, so an entry such as ../x fails the prefix
			// check and is rejected. Appending the separator also rejects a sibling path such as
			// dicts.tmpX.
			if (!entryPath.startsWith(basePath + File.separator))
				throw new IllegalStateException(
						"Zip entry outside target dir: " + name);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to resolve zip entry: "
					+ name, e);
		}
		return entryFile;
	}

	@Override
	public void onBytes(final long totalBytes) {
		// The argument is a running total, not an increment.
		this.owner.bytesDone = totalBytes;
		this.owner.listener.onBytes(totalBytes);
	}

	@Override
	public void onDone() {
		this.owner.listener.onDone();
	}

	@Override
	public void onError(final Exception e) {
		/* fall back to the next URL if any remain */
		if (this.owner.pendingUrls.isEmpty())
			this.owner.listener.onError(e);
		else {
			/* log I/O errors locally, report anything else */
			if (AppUtils.isNetworkException(e)) {
				Log.e(DownloadInstaller.TAG, "IO error", e);
			} else {
				ErrorReporter.logErrorWithDetails("zipFetchError", e, null, null);
			}
			// The new transfer replaces fetcher so that cancel reaches it.
			this.owner.fetcher = this.owner.startFetch();
			this.owner.fetcher.start();
		}
	}

	@Override
	public void onCancel() {
		this.owner.listener.onCancel();
	}
}
