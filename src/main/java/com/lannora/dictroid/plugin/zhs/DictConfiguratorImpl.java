/*
 * Builds the lookup indexes of a Chinese dictionary's SQLite file before it is used. validate
 * accepts only file: URLs and opens the database read-write. When the Readiness callback is not
 * yet ready, it runs the index statements through SqliteDbUtils and passes the callback along.
 * Once opened, the database is closed on every path, and the result tells whether the statements
 * succeeded.
 */
package com.lannora.dictroid.plugin.zhs;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lannora.dictroid.manager.ContainerValidator;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Readiness;
import com.lannora.dictroid.util.SqliteDbUtils;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;

/**
 * Creates the indexes of a Chinese dictionary database.
 * 
 */
public class DictConfiguratorImpl implements ContainerValidator {
	private static final String TAG = DictConfiguratorImpl.class
			.getSimpleName();

	@Override
	public boolean validate(URL dataUrl, Readiness cb) {
		boolean success = false;
		// Only a local file can be opened by path, so any other protocol is rejected before the
		// URL is converted.
		if (!"file".equals(dataUrl.getProtocol())) {
			return false;
		}
		final File dbFile;
		try {
			dbFile = new File(dataUrl.toURI());
		} catch (URISyntaxException e) {
			ErrorReporter.logErrorWithDetails("dataUrlError", e,
					Collections.singletonMap("dataUrl", dataUrl.toString()),
					null);
			return false;
		}
		final SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(),
				null, SQLiteDatabase.OPEN_READWRITE);
		try {
			// When the callback already reports ready, no statements run and success keeps its
			// false value, so the method returns false.
			if (!cb.isReady()) {
				Log.i(TAG, "Creating indexes...");
				success = SqliteDbUtils.executeStatements(new String[] {
						"CREATE INDEX IF NOT EXISTS entries_idx1 ON entries (key1 ASC)",
						"CREATE INDEX IF NOT EXISTS entries_idx2 ON entries (key2 ASC)",
						"CREATE INDEX IF NOT EXISTS entries_idx3 ON entries (key3 ASC)",
						"CREATE INDEX IF NOT EXISTS description_index_idx1 ON description_index (item ASC)" },
						db, false, cb);
				if (!success) {
					// The finally block still closes the database on this early return.
					return false;
				}
				// The second batch runs only when key1_index exists; otherwise success keeps the
				// result of the first batch.
				if (SqliteDbUtils.tableExists("key1_index", db, false)) {
					success = SqliteDbUtils
							.executeStatements(
									new String[] {
											"CREATE INDEX IF NOT EXISTS key1_index_idx1 ON key1_index (item ASC)",
											"CREATE INDEX IF NOT EXISTS key2_index_idx1 ON key2_index (item ASC)",
											"CREATE INDEX IF NOT EXISTS key3_index_idx1 ON key3_index (item ASC)" },
									db, false, cb);
				}
				Log.i(TAG, "...finished creating indexes");
			}
		} finally {
			db.close();
		}
		return success;
	}
}
