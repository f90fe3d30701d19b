/*
 * Drives one dictionary install in two phases: fetching a zip from a list of URLs into a temporary
 * directory, then configuring the extracted database and moving it into the target directory.
 * ZipFetchListener writes bytesDone, totalBytes and tempDbFile as the fetch runs, and after an
 * error it restarts the fetch on the next pending URL. configure must only run once tempDbFile
 * names an existing file. The progress getters read those same fields, and abortConfigure sets the
 * flag that CancelCheck passes to the validator.
 */
package com.lannora.dictroid.ui;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lannora.dictroid.manager.ConfiguratorLoader;
import com.lannora.dictroid.manager.ContainerValidator;
import com.lannora.dictroid.download.DownloadFactory;
import com.lannora.dictroid.download.DownloadProgress;
import com.lannora.dictroid.download.InstallTask;
import com.lannora.dictroid.download.Transfer;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DictionaryInfo;
import com.lannora.dictroid.util.ErrorReporter;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Manages the installation of a fetch + configure operation
 * 
 */
public class DownloadInstaller implements InstallTask {

	/**
	 * Sibling of targetDir with a .tmp suffix, so /data/dicts becomes /data/dicts.tmp; zip entries
	 * resolve beneath it.
	 */
	final File tempFile;

	// URLs still to be tried
	final LinkedList pendingUrls;

	// file to copy and configure
	File tempDbFile;

	// directory the configured database is moved into
	private final File targetDir;

	com.lannora.dictroid.download.Transfer fetcher;

	com.lannora.dictroid.download.DownloadListener listener;

	/**
	 * Stays -1 until the first zip entry arrives; integer division by 1024 turns -1 into 0 in
	 * getDownloadProgress.
	 */
	long bytesDone = -1;

	long totalBytes = -1;

	// set when the user aborts configuration before completion
	boolean cancelled = false;

	/**
	 * Length of tempDbFile when configuration started. Subtracted out when
	 * estimating configure progress.
	 */
	private long baseLength;

	/**
	 * Used only for a log line on a size mismatch and as the denominator of configure progress; it
	 * never fails the install.
	 */
	private long expectedSize;

	/**
	 * Removes the head URL, so each call moves one step down the list, and creates the transfer
	 * without starting it. Called from the constructor and from ZipFetchListener.onError, which
	 * first checks that the list is not empty.
	 */
	final Transfer startFetch() {
		final URL url = (URL) this.pendingUrls.remove();
		final Transfer t = DownloadFactory.create(url, tempFile, true, null,
				new ZipFetchListener(this, url));

		return t;
	}

	public DownloadInstaller(final List zipUrls,
			final long newExpectedLength,
			final File newtargetDir,
			final com.lannora.dictroid.download.DownloadListener newListener) {

		// Checked here because the startFetch call below needs at least one URL.
		if (zipUrls.isEmpty())
			throw new IllegalArgumentException("zipUrls is empty");
		this.pendingUrls = new LinkedList(zipUrls);
		this.targetDir = newtargetDir;
		this.tempFile = new File(this.targetDir.getPath() + ".tmp");
		this.expectedSize = newExpectedLength;
		this.listener = newListener;
		this.fetcher = startFetch();
	}

	@Override
	public void execute() {
		// Reset so progress reads 0 of 0 until the new transfer reports an entry.
		this.bytesDone = -1;
		this.totalBytes = -1;
		this.fetcher.start();
	}

	@Override
	public boolean configure() {

		if (this.tempDbFile == null)
			throw new NullPointerException("tempDbFile is null");
		if (!this.tempDbFile.exists())
			throw new IllegalStateException(
					"tempDbFile does not exist: " + this.tempDbFile.getPath());

		boolean success = true;
		final long startTime = System.currentTimeMillis();
		String installedRelativeName;

		// Recorded so configure progress starts at zero even though the file already has content.
		this.baseLength = this.tempDbFile.length();

		final String baseName = AppUtils.getFileBaseName(tempDbFile);
		// Only base names ending in _raw are validated and renamed; any other file is moved in
		// under its own name.
		if (baseName.endsWith("_raw")) {

			SQLiteDatabase rawDb;

			try {
				// Read-only is tried first. If SQLite refuses, a read-write open is tried and the
				// read-only failure is reported; configure aborts only if both opens fail.
				rawDb = SQLiteDatabase.openDatabase(
						this.tempDbFile.getPath(), null,
						SQLiteDatabase.OPEN_READONLY);
			} catch (SQLiteException e) {

				try {
					rawDb = SQLiteDatabase.openDatabase(
							this.tempDbFile.getPath(), null,
							SQLiteDatabase.OPEN_READWRITE);
					ErrorReporter
							.logErrorWithDetails(
									"sqliteOpenReadOnlyErrorReadWriteSuccess",
									e, Collections.singletonMap(
											"tempDbFile",
											this.tempDbFile.getPath()), null);
				} catch (Exception e2) {
					throw new IllegalStateException(
							"Unable to read raw dictFile: "
									+ this.tempDbFile, e);
				}

			} catch (Exception e) {
				throw new IllegalStateException(
						"Unable to read raw dictFile: " + this.tempDbFile,
						e);
			}

			// The database is closed in finally whether or not a spec type was found, before the
			// configurator opens the file by URL.
			final String specType;
			try {
				specType = DictionaryInfo.getSpecType(rawDb);
				if (specType == null)
					throw new IllegalStateException(
							"Could not read specType from: " + rawDb.getPath());
			} finally {
				if (rawDb != null)
					try {
						rawDb.close();
					} catch (Exception e) {
						Log.e(TAG, "Unable to close dict db");
					}
			}

			// Strips the four-character _raw suffix and adds .dsd, so a base name of cedict_raw
			// becomes cedict.dsd.
			installedRelativeName = baseName
					.substring(0, baseName.length() - 4)
					+ "." + "dsd";

			final ContainerValidator cfg = ConfiguratorLoader
					.createConfigurator(specType);
			if (cfg == null)
				throw new IllegalStateException(
						"Unable to create configurator for dictFile: "
								+ this.tempDbFile);

			// The CancelCheck lets the validator see abortConfigure; a false result skips the move
			// below.
			try {
				success = cfg.validate(this.tempDbFile.toURL(),
						new CancelCheck(this));
			} catch (SQLiteException e) {
				// On a SQLite failure the partly configured file is deleted before rethrowing;
				// other failures are wrapped and leave the file in place.
				this.tempDbFile.delete();
				throw e;
			} catch (Throwable e) {
				throw new IllegalStateException(
						"plugin configuration failed: " + cfg.getClass(), e);
			}

		} else {
			installedRelativeName = this.tempDbFile.getName();
		}

		final Map eventMap = new LinkedHashMap();
		eventMap.put("time", formatElapsedBucket(startTime,
				System.currentTimeMillis()));

		if (success) {
			// A size mismatch is only logged, and the install still goes ahead.
			if (this.tempDbFile.length() != expectedSize) {
				Log.i(TAG, "Expected database size '" + this.expectedSize
						+ "' is not the same as actual: "
						+ this.tempDbFile.length());
			}
			File finalDbFile = new File(this.targetDir, installedRelativeName);
			// An existing installed file is not overwritten; the new one is placed beside it with
			// a .update suffix. Parent directories are created only when no file was there.
			if (finalDbFile.exists()) {
				finalDbFile = new File(finalDbFile.getPath() + ".update");
			} else {
				finalDbFile.getParentFile().mkdirs();
			}

			Log.i(TAG, "Renaming tempDbFile to: " + finalDbFile.getPath());
			// The temporary fetch directory is removed only after a successful rename; a failed
			// rename returns false and leaves the directory in place.
			if (this.tempDbFile.renameTo(finalDbFile)) {
				AppUtils.deleteRecursively(this.tempFile, 1);
			} else {
				Log.e(TAG, "Unable to rename tempDbFile to: " + finalDbFile.getPath());
				success = false;
			}

		}
		return success;
	}

	/**
	 * Formats the seconds elapsed between the two times as a coarse bucket
	 */
	private static final String formatElapsedBucket(final long startTime,
			final long now) {
		// Whole seconds are bucketed: under 10 they stay exact (7 gives "7"), under 100 they fall
		// into tens (42 gives "40-49"), and anything larger falls into hundreds (250 gives
		// "200-299").
		final long secInterval = (now - startTime) / 1000;
		final StringBuilder sb = new StringBuilder();
		if (secInterval < 10)
			sb.append(secInterval);
		else if (secInterval < 100) {
			final long start = (secInterval / 10) * 10;
			sb.append(start).append("-").append(start + 9);
		} else {
			final long start = (secInterval / 100) * 100;
			sb.append(start).append("-").append(start + 99);
		}
		return sb.toString();
	}

	@Override
	public DownloadProgress getDownloadProgress() {
		// Reports kilobytes, so 5,000,000 bytes done becomes 4882.
		return new DownloadProgress((int) (this.bytesDone / 1024),
				(int) (this.totalBytes / 1024));
	}

	@Override
	public DownloadProgress getConfigureProgress() {
		// Null until an entry is known. Otherwise it reports how much tempDbFile has grown since
		// configure began, against expectedSize minus that starting length.
		return this.tempDbFile == null ? null : new DownloadProgress(
				(int) ((this.tempDbFile.length() - this.baseLength) / 1024),
				(int) ((this.expectedSize - this.baseLength) / 1024));
	}

	@Override
	public void cancel() {
		// Cancels whichever transfer is current, since onError replaces fetcher on each retry.
		this.fetcher.cancel();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void abortConfigure() {
		// Only sets the flag; the running validator sees it through CancelCheck.
		this.cancelled = true;
	}

	static final String TAG = DownloadInstaller.class.getSimpleName();

}
