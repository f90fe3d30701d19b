/*
 * FileOutputStream that syncs the file to the device on every flush and on close.
 */
package com.lannora.dictroid.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SyncFileOutputStream extends FileOutputStream {

	public SyncFileOutputStream(File file) throws FileNotFoundException {
		super(file);
	}

	@Override
	public void flush() throws IOException {
		super.flush();
		AppUtils.syncQuietly(this);
	}

	@Override
	public void close() throws IOException {
		// The sync comes first because the descriptor is no longer usable after super.close().
		AppUtils.syncQuietly(this);
		super.close();
	}
}
