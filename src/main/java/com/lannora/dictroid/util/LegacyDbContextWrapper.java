/*
 * A context wrapper that opens a database name containing a path separator at that path, and sends
 * plain names to the default database directory; SqliteDbUtils.wrapForLegacyDb installs it below
 * SDK level 8.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/*
 * Treats database names that contain a path separator as file paths,
 * creating the parent directories when needed.
 */
class LegacyDbContextWrapper extends ContextWrapper {

	public LegacyDbContextWrapper(Context base) {
		super(base);
	}

	@Override
	public File getDatabasePath(String name) {
		if (name == null)
			return null;
		// Either separator counts, so "a/b.db" is treated as a file path while "b.db" goes to the
		// platform's database directory.
		if(name.contains("/") || name.contains(File.separator)) {
			File result = new File(name);
			if(!result.getParentFile().exists())
				result.getParentFile().mkdirs();
			return result;
		}
		return super.getDatabasePath(name);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {
		File file = getDatabasePath(name);
		return SQLiteDatabase.openOrCreateDatabase(file, null);
	}

}
