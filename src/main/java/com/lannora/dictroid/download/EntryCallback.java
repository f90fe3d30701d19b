package com.lannora.dictroid.download;

import java.io.File;
import java.util.zip.ZipEntry;

/** Callback which gets notified on each extraction entry. */
public interface EntryCallback {

	/**
	 * Called for every entry, also when an existing file was kept.
	 */
	public void onEntry(final ZipEntry entry, final File file);

}
