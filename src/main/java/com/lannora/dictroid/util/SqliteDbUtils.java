package com.lannora.dictroid.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SqliteDbUtils {

	private static final String LOG_TAG = SqliteDbUtils.class.getSimpleName();

	public static final String[] KEY_VALUE_COLUMNS = { "_id", "key1", "key2",
			"key3", "value" };

	public static final int[] SQLITE_VERSION_MARKERS = { 3, 6, 8 };

	/**
	 * Cached version of the SQLite version of the running platform.
	 */
	private static int[] cachedSqliteVersion = null;

	/**
	 * Only disk I/O and corrupt-database errors count; any other exception, including other
	 * SQLiteException types, gives false.
	 */
	public static boolean isCorruptionError(Exception e) {
		return e instanceof SQLiteDiskIOException
				|| e instanceof SQLiteDatabaseCorruptException;
	}

	/**
	 * Runs the statements in order and returns false if cancelReadiness reports ready before the
	 * next one; a null cancelReadiness never cancels. In transactional mode the same loop runs
	 * inside a transaction that is marked successful only when it finishes, so endTransaction
	 * rolls back a cancelled or throwing batch.
	 */
	public static boolean executeStatements(String[] statements,
			SQLiteDatabase db, boolean transactional, Readiness cancelReadiness) {
		if (!transactional) {
			for (String statement : statements) {
				if (cancelReadiness != null && cancelReadiness.isReady())
					return false;
				db.execSQL(statement);
			}

		} else {
			db.beginTransaction();
			try {
				boolean successful = executeStatements(statements, db, false,
						cancelReadiness);
				if (!successful)
					return false;

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		return true;
	}

	/**
	 * Returns the file of the attached database whose handle matches case-insensitively, or null
	 * for a blank handle or when none matches.
	 */
	public static File getAttachedDbPath(String dbHandle, SQLiteDatabase db) {
		if (StringUtils.isBlank(dbHandle))
			return null;
		if (AppUtils.getSdkLevel() < 11)
			return findViaCursor(dbHandle, db);

		return AttachedDbHelper.findAttachedFile(dbHandle, db);
	}

	private static File findViaCursor(String dbHandle, SQLiteDatabase db) {
		Cursor cursor = null;

		try {
			cursor = db.rawQuery("pragma database_list;", null);
			// columns: seq, name, file
			while (cursor.moveToNext()) {
				String attachedHandle = cursor.getString(1);
				if (dbHandle.equalsIgnoreCase(attachedHandle)) {
					String attachedPathStr = cursor.getString(2);
					return new File(attachedPathStr);
				}
			}

			return null;
		} catch (Exception e) {
			// A failed query is reported and treated as not attached.
			ErrorReporter.logErrorWithDetails("checkDbHandleError", e,
					Collections.singletonMap("dbHandle", dbHandle), null);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public static void attachDatabase(String dbHandle, File dbFile,
			SQLiteDatabase db) {
		Log.i(LOG_TAG, "Attaching db: " + dbFile + " for handle: " + dbHandle);
		try {
			// After this, the file's tables are reachable as handle.table.
			db.execSQL("ATTACH DATABASE '" + dbFile.getAbsolutePath() + "' AS "
					+ dbHandle);
		} catch (SQLException e) {
			// An "already in use" failure gets an extra report with the handle and file; the
			// SQLException is rethrown in every case.
			if (e.getMessage().contains("already in use")) {
				ErrorReporter.logErrorWithDetails("attachDbError", e,
						Collections.singletonMap(dbHandle,
								String.valueOf(dbFile)), null);

			}
			throw e;
		}
	}

	public static void detachDatabase(String dbHandle, SQLiteDatabase db) {
		// The main database cannot be detached, so it and blank handles are skipped. A failed
		// detach is only reported, so detachAllDatabases goes on to the next handle.
		if (StringUtils.isBlank(dbHandle) || "main".equalsIgnoreCase(dbHandle))
			return;
		try {
			Log.i(LOG_TAG, "Detaching db for handle: " + dbHandle);
			db.execSQL("DETACH DATABASE " + dbHandle, new String[0]);
		} catch (Exception e) {
			ErrorReporter.logErrorWithDetails("dbDetachError", e,
					Collections.singletonMap("handle", dbHandle), null);
		}
	}

	public static void detachAllDatabases(SQLiteDatabase db) {
		Cursor cursor = null;
		if (AppUtils.getSdkLevel() < 11) {
			try {
				cursor = db.rawQuery("pragma database_list;", null);
				while (cursor.moveToNext()) {
					String attachedHandle = cursor.getString(1);
					detachDatabase(attachedHandle, db);
				}
			} catch (Exception e) {
				ErrorReporter.logErrorWithDetails("detachAllDbsError", e, null,
						null);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} else
			AttachedDbHelper.detachAllAttached(db);
	}

	public static boolean tableExists(String tableName, SQLiteDatabase db,
			boolean logError) {
		return tableExistsInSchema(tableName, db, null, logError);
	}

	public static boolean tableExistsInSchema(String tableName,
			SQLiteDatabase db, String schemaName, boolean logError) {
		Cursor cursor = null;
		// With a schema, the lookup goes to that database's own sqlite_master; for example, "dict"
		// gives dict.sqlite_master.
		String qName = schemaName == null ? "sqlite_master" : schemaName
				+ "." + "sqlite_master";

		try {
			// Only entries of type table count, so a view or index with that name gives false.
			cursor = db.query(qName, new String[] { "count(*)" },
					"type=? and name=?", new String[] { "table", tableName },
					null, null, null);
			cursor.moveToFirst();
			return cursor.getInt(0) > 0;
		} catch (SQLiteException e) {
			if (logError)
				ErrorReporter.logErrorWithDetails("checkTableError", e,
						Collections.singletonMap("qName", qName), null);
			return false;
		} finally {
			if (cursor != null)
				try {
					cursor.close();
				} catch (Exception ignored) {
				}
		}
	}

	/**
	 * Returns true at once if the table is already visible. Otherwise it polls about every 250 ms
	 * for up to 2000 ms, first until the schema table can be queried and then for the table, and
	 * logs whether the table appeared and how long that took. The calling thread is blocked while
	 * it waits.
	 */
	public static boolean waitForTable(String tableName, SQLiteDatabase db,
			String dbHandle, boolean reportProblems) {
		final int timeoutMillis = 2000;
		boolean checkSqlMaster = canQuerySchema(db, dbHandle);
		boolean tableExists = checkSqlMaster
				&& tableExistsInSchema(tableName, db, dbHandle, reportProblems);

		if (!checkSqlMaster || !tableExists) {
			final Map errData = new TreeMap();
			errData.put("dbHandle", dbHandle);
			errData.put("table", String.valueOf(tableName));
			errData.put("sqlMasterExists", String.valueOf(checkSqlMaster));
			if (checkSqlMaster)
				errData.put("tableExists", String.valueOf(tableExists));
			final long startMillis = System.currentTimeMillis();
			int attempts = 0;

			while (Math.abs(System.currentTimeMillis() - startMillis) < timeoutMillis) {
				attempts++;
				// once the schema table is queryable, don't check it again
				checkSqlMaster = checkSqlMaster || canQuerySchema(db, dbHandle);
				if (checkSqlMaster
						&& tableExistsInSchema(tableName, db, dbHandle, false)) {
					if (reportProblems) {
						errData.put("waitMillis", String.valueOf(System
								.currentTimeMillis() - startMillis));
						ErrorReporter.logEvent(
								"tablesAppearedAfterWaiting", errData);
					}
					return true;
				}
				try {
					Thread.sleep(250);
				} catch (InterruptedException ignored) {
				}
			}
			if (reportProblems) {
				errData.put("attemtps", String.valueOf(attempts));
				errData.put("waitMillis",
						String.valueOf(System.currentTimeMillis() - startMillis));
				ErrorReporter.logEvent("tablesNeverAppearedAfterWaiting",
						errData);
			}

			return false;
		}
		return true;
	}

	/**
	 * True when the schema table of the handle, or the main one for null, can be read; this fails
	 * while the handle is not attached.
	 */
	private static boolean canQuerySchema(SQLiteDatabase db, String dbHandle) {
		Cursor cursor = null;
		String qName = dbHandle == null ? "sqlite_master" : dbHandle + "."
				+ "sqlite_master";
		try {
			cursor = db.query(qName, new String[] { "count(*)" }, null, null,
					null, null, null);
			cursor.moveToFirst();
			// only checks that the count can be read; the value is not used
			cursor.getInt(0);
			return true;
		} catch (SQLiteException e) {
			Log.d(LOG_TAG, "Unable to query table: " + qName);
			return false;
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	public static List getColumnNames(String tableName, SQLiteDatabase db) {

		Cursor tableInfoCursor = db.rawQuery("pragma table_info("
				+ tableName + ")", null);

		try {
			List result = new ArrayList();
			while (tableInfoCursor.moveToNext())
				result.add(tableInfoCursor.getString(1));
			return result;
		} finally {
			tableInfoCursor.close();
		}
	}

	/**
	 * Takes the first three dotted numbers; for example, "3.7.11" gives {3, 7, 11}. A null string,
	 * fewer than three parts or a non-numeric part gives null.
	 */
	public static int[] parseSqliteVersion(String versionString,
			Context optContext) {
		try {
			if (versionString == null)
				return null;
			String[] versionParts = versionString.split("\\.");
			if (versionParts.length < 3)
				throw new IllegalArgumentException(
						"version has less than 3 components");
			if (versionParts.length > 3 && optContext != null) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(optContext);
				if (!prefs.getBoolean("alreadyReportedSQLiteVersionError",
						false)) {
					ErrorReporter.logErrorWithDetails(
							"sqliteVersionMoreThan3Components", null,
							Collections.singletonMap("version", versionString),
							optContext);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("alreadyReportedSQLiteVersionError", true);
					editor.commit();
				}
			}
			int[] result = new int[3];
			for (int a = 0; a < 3; a++)
				result[a] = Integer.parseInt(versionParts[a]);
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the SQLite version on the running platform.
	 */
	public synchronized static int[] getSqliteVersion(
			SQLiteDatabase db, Context optContext) {
		// Only a parsed version is cached, so after a failure each call queries again; the method
		// is synchronized because it writes the shared cache.
		if (cachedSqliteVersion != null)
			return cachedSqliteVersion;

		Cursor versionQueryCursor = null;
		String version = null;
		try {
			versionQueryCursor = db.rawQuery("select sqlite_version()",
					new String[0]);
			if (!versionQueryCursor.moveToNext())
				throw new IllegalStateException(
						"sqliteVersionFetchNoItemsError");
			version = versionQueryCursor.getString(0);
			Log.i(LOG_TAG, "SQLite version: " + version);
			int[] result = parseSqliteVersion(version, optContext);

			if (result != null) {
				cachedSqliteVersion = result;
				return result;
			} else
				throw new IllegalStateException(
						"Unable to extract sqlite version from string");
		} catch (Exception e) {
			// without a context there is no record of earlier reports
			boolean shouldReport = true;
			// This sets the same flag that parseSqliteVersion checks, so a report from either path
			// suppresses later reports from both.
			if (optContext != null) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(optContext);
				shouldReport = !prefs.getBoolean(
						"alreadyReportedSQLiteVersionError", false);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("alreadyReportedSQLiteVersionError", true);
				editor.commit();
			}
			if (shouldReport)
				ErrorReporter.logErrorWithDetails("unexpectedSQLiteVersion", e,
						Collections.singletonMap("version", version),
						optContext);
			return null;
		} finally {
			if (versionQueryCursor != null) {
				try {
					versionQueryCursor.close();
				} catch (Exception e) {
					Log.e(LOG_TAG, "cursorCloseError", e);
				}
			}
		}
	}

	/**
	 * Returns the highest rowid of the table, qualified by the schema when one is given, or -1
	 * when the query fails.
	 */
	public static int getMaxRowId(String schema, String table, SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			String qName = schema != null ? new StringBuilder(schema)
					.append(".").append(table).toString() : table;
			cursor = db.rawQuery("SELECT MAX(rowid) FROM " + qName,
					StringUtils.EMPTY_STRINGS);

			if (cursor.moveToNext())
				return cursor.getInt(0);
			else
				return -1;
		} catch (Exception e) {
			// Failures are reported only while the database is open.
			if (db.isOpen()) {
				Map errData = new TreeMap();
				errData.put("dbHandle", schema);
				errData.put("table", table);
				ErrorReporter.logErrorWithDetails("rowCountError", e, errData,
						null);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return -1;
	}

	public static long insertIcon(Bitmap icon, SQLiteDatabase db) {
		Log.i(LOG_TAG, "Writing icon...");
		ContentValues values = new ContentValues();
		values.put("data",
				AppUtils.bitmapToPng(icon));
		// Stores the icon as PNG bytes in the data column and returns the new row id, or -1 if the
		// insert fails.
		return db.insert("images",
				"_id", values);
	}
	
	public static long insertInfo(String key, String value, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		return db.insert(
				"info",
				"_id", values);
	}
	
	/**
	 * Splits rowids 1..totalRows into WHERE clauses of rowsPerRange rows each. For example, 250
	 * rows with 100 per range give "rowid <= 100", "rowid BETWEEN 101 AND 200" and "rowid >= 201".
	 * The outer ranges are left open, a single range is null (no filter), and 0 rows give an empty
	 * list.
	 */
	public static List buildRowIdRanges(int totalRows,
			int rowsPerRange) {
		List result = new LinkedList();
		for (int fromRow = 1; fromRow <= totalRows; fromRow += rowsPerRange) {
			int toRow = fromRow + rowsPerRange - 1;
			String inner;
			if (fromRow <= 1) {
				if (toRow >= totalRows)
					inner = null;
				else
					inner = "rowid" + " <= " + toRow;
			} else if (toRow >= totalRows)
				inner = "rowid" + " >= " + fromRow;
			else
				inner = "rowid" + " BETWEEN " + fromRow + " AND " + toRow;

			result.add(inner);
		}
		return result;
	}
	
	/**
	 * Wraps the context only below SDK level 8; newer levels get it back unchanged.
	 */
	public static Context wrapForLegacyDb(Context context) {
		if (AppUtils.getSdkLevel() < 8) {
			final ContextWrapper contextWrapper = new LegacyDbContextWrapper(
					context);
			return contextWrapper;
		} else
			return context;
	}
}
