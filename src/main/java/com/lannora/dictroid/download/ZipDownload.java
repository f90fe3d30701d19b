/*
 * Extracts a local zip into the target directory as a DownloadThread. fetchInfo reports the file
 * length and the zip's entry count. transfer walks the entries in order and resolves each path
 * inside the target directory, then posts the entry. It writes files through a 16 KB read buffer
 * and a 128 KB output buffer, posts a running byte total, and passes each file entry to the entry
 * callback.
 */
package com.lannora.dictroid.download;

import com.lannora.dictroid.util.Pair2;
import com.lannora.dictroid.util.SyncFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a local zip file entry by entry into a target directory.
 */
public class ZipDownload extends DownloadThread {

	private final ZipFile zipFile;

	private final long fileSize;

	public ZipDownload(final File zip, final File targetDir,
			final boolean overwrite, final EntryCallback entryCallback,
			final DownloadListener listener) throws IOException {
		super(targetDir, overwrite, entryCallback, listener);
		this.zipFile = new ZipFile(zip);
		fileSize = zip.length();
	}

	@Override
	public Pair2<Long, Integer> fetchInfo() {
		return Pair2.of(fileSize, zipFile.size());
	}

	@Override
	protected void transfer() throws IOException {
		byte[] buffer = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			buffer = new byte[16384];
			ZipEntry entry;
			File extract;
			long bytesWritten;

			// Running total of uncompressed bytes across all entries, not per entry.
			bytesWritten = 0;
			final Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				entry = entries.nextElement();
				extract = resolveEntry(entry.getName());
				listener.postEntry(entry);
				try {
					// With overwrite, an existing file is deleted so the branch below rewrites it;
					// without overwrite, an existing file is kept and only passed to the entry
					// callback.
					if (overwrite && extract.exists()) {
						extract.delete();
					}
					if (entry.isDirectory()) {
						// Directory entries just create directories and are not passed to the
						// entry callback.
						extract.mkdirs();
					} else if (!extract.exists()) {
						// Entries may sit in folders, as the audio packs' letter folders do.
						extract.getParentFile().mkdirs();
						out = new BufferedOutputStream(new SyncFileOutputStream(
								extract), 131072);
						in = zipFile.getInputStream(entry);
						for (int c = in.read(buffer); c >= 0; c = in
								.read(buffer)) {
							out.write(buffer, 0, c);
							bytesWritten += c;
							listener.postBytes(bytesWritten);
						}
						out.flush();
					}
					if (entryCallback != null && !entry.isDirectory()) {
						entryCallback.onEntry(entry, extract);
					}
				} finally {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						try {
							out.close();
						} catch (final IOException e) {
							// ignore
						}
					}
				}
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Rejects names whose canonical path leaves the target: with target /data/d, the entry ../x
	 * resolves to /data/x and throws an IOException.
	 */
	private File resolveEntry(final String name) throws IOException {
		final File file = new File(targetDir, name);
		final String base = targetDir.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/d2 from matching the prefix
		// /data/d.
		final String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		if (!file.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("Zip entry outside target directory: "
					+ name);
		}
		return file;
	}

	@Override
	protected void release() {
		// nothing
	}

	@Override
	protected void cleanup() {
		// nothing
	}

}
