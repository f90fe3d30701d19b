package com.lannora.dictroid.util;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.io.File;

/**
 * Wrapper class for API 11+ only use of
 * {@link SQLiteDatabase#getAttachedDbs()}, to be loaded only when API 11
 * expectations are met.
 */
class AttachedDbHelper {

	static File findAttachedFile(String dbHandle, SQLiteDatabase db) {
		for (Pair<String, String> entry : db.getAttachedDbs()) {
			String attachedHandle = entry.first;
			if (dbHandle.equalsIgnoreCase(attachedHandle)) {
				String attachedPathStr = entry.second;
				return new File(attachedPathStr);
			}
		}
		return null;
	}

	static void detachAllAttached(SQLiteDatabase db) {
		// Each entry goes through detachDatabase, which skips main and logs failures instead of
		// throwing.
		for (Pair<String, String> entry : db.getAttachedDbs()) {
			String attachedHandle = entry.first;
			SqliteDbUtils.detachDatabase(attachedHandle, db);
		}
		
	}

}
