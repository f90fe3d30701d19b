/*
 * Builds the transfer for a URL. A file URL becomes a ZipDownload that extracts that local zip,
 * and any other protocol becomes an HttpDownloader. The target directory is created first if it is
 * missing. Any exception during setup is wrapped in a FailedDownload, so it reaches the listener
 * once the thread runs. The returned transfer is not started.
 */
package com.lannora.dictroid.download;

import android.util.Log;

import java.io.File;
import java.net.URL;

/**
 * Factory class which creates transfers.
 */
public class DownloadFactory {

	private static final String TAG = DownloadFactory.class.getSimpleName();

	public static Transfer create(final URL url, final File targetDir,
			final boolean overwrite, final EntryCallback entryCallback,
			final DownloadListener listener) {

		DownloadThread t = null;
		try {
			if (!targetDir.exists()) {
				Log.i(TAG, "Creating target dir: " + targetDir.getPath());
				targetDir.mkdirs();
			}
			if ("file".equals(url.getProtocol())) {
				final File zip = new File(url.toURI());
				t = new ZipDownload(zip, targetDir, overwrite, entryCallback,
						listener);
			} else {
				t = new HttpDownloader(url, targetDir, overwrite, entryCallback,
						listener);
			}
		} catch (final Exception e) {
			t = new FailedDownload(targetDir, overwrite, entryCallback,
					listener, e);
		}
		return t;
	}
}
