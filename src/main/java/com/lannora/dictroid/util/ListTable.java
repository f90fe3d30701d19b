/*
 * Static helpers for the word-list store: the .wls file path for a named list, ContentValues for
 * the key1–key3 columns, an update of one row's timestamp, and a column list for the list table
 * aliased W.
 */
package com.lannora.dictroid.util;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

/**
 * convenience methods for working with word lists
 */
public class ListTable {

	/** The Constant TAG. */
	static final String TAG = ListTable.class.getSimpleName();

	public static File getListFile(Language language, String listName) {
		File listsDir = AppUtils.getListsDir(language);
		// A list named "verbs" resolves to verbs.wls inside the language's lists directory.
		return new File(listsDir, listName + "." + "wls");
	}

	public static ContentValues buildValues(String key1, String key2, String key3) {
		ContentValues values = new ContentValues();
		values.put("key1", key1);
		values.put("key2", key2);
		values.put("key3", key3);
		return values;
	}
	
	public static int updateTimestamp(SQLiteDatabase listsDb, long listId,
			long timestamp) {
		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		// Returns the number of rows changed, 0 when no row has that _id.
		return listsDb.update("list", values,
				"_id=?",
				new String[] { String.valueOf(listId) });
	}

	public static List getAll(SQLiteDatabase listsDb) {
		return SqliteDbUtils.getColumnNames("list", listsDb);
	}

	/**
	 * Builds the projection for the list table, aliased as W
	 */
	public static String buildProjection(boolean includeKey1,
			boolean includeKey2, boolean includeKey3, boolean includeValue) {
		// list_id is always present; (true, false, false, true) yields "W._id AS list_id,W.key1 AS
		// list_key1,W.value AS list_value".
		String projectList = "W._id AS list_id";
		if (includeKey1) {
			projectList += ",W.key1 AS list_key1";
		}
		if (includeKey2) {
			projectList += ",W.key2 AS list_key2";
		}
		if (includeKey3) {
			projectList += ",W.key3 AS list_key3";
		}
		if (includeValue) {
			projectList += ",W.value AS list_value";
		}
		return projectList;
	}

}
