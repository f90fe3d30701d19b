/*
 * Wraps one open SQLiteDatabase connection for a dictionary, together with its name and
 * DictionaryInfo, and builds a CcedictSqlBuilder for it. Each query method asks that builder for
 * SQL text and runs it through rawQuery. rawQuery reports any failure with the SQL attached and
 * then rethrows, so callers still see the exception. The builder receives this object in the
 * constructor, at a point where queryBuilder has not yet been assigned.
 */
package com.lannora.dictroid.plugin.zhs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lannora.dictroid.manager.DictionaryCallback;
import com.lannora.dictroid.manager.RowParser;
import com.lannora.dictroid.util.DictionaryInfo;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.SqliteDbUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZhsDatabase implements DictionaryCallback {
    private static final String TAG = ZhsDatabase.class.getSimpleName();
    private SQLiteDatabase database;
    private final String dictName;
    private final DictionaryInfo metadata;
    private final CcedictSqlBuilder queryBuilder;

    public ZhsDatabase(SQLiteDatabase dbConn, DictionaryInfo metadata, String dictName, RowParser entryParser, Context context) {
        this.database = dbConn;
        this.metadata = metadata;
        this.dictName = dictName;
        // The database must be assigned before this call, because the SQLite version is read from
        // the connection. That version is passed to the builder.
        int[] sqliteVersion = SqliteDbUtils.getSqliteVersion(this.database, context);
        this.queryBuilder = new CcedictSqlBuilder(this, sqliteVersion, entryParser);
    }

    public DictionaryInfo getMetadata() {
        return this.metadata;
    }

    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    public String getName() {
        return this.dictName;
    }

    public CcedictSqlBuilder getQueryBuilder() {
        return this.queryBuilder;
    }

    @Override
    public boolean isSupported() {
        // Reports false while another thread holds the connection's lock.
        return !this.database.isDbLockedByOtherThreads();
    }

    public Cursor queryEntry(long rowId, boolean forwardDirection) {
        // The direction is inverted before it reaches the builder. The row id goes both into
        // building the SQL and into the single bind argument, so the returned SQL must contain
        // exactly one placeholder.
        String sql = this.queryBuilder.buildNeighborQuery(rowId, !forwardDirection);
        return rawQuery(sql, String.valueOf(rowId));
    }

    public Cursor queryEntryById(long rowId) {
        String sql = this.queryBuilder.buildByIdQuery(rowId);
        return rawQuery(sql, String.valueOf(rowId));
    }

    Cursor queryByKey(String key1, String key2, String key3) {
        String sql = this.queryBuilder.buildKeyQuery(key1, key2, key3);
        // No bind arguments are passed, so the builder must embed the key values in the SQL text.
        return rawQuery(sql, new String[0]);
    }

    Cursor queryByAlternateKey(String key1, String key2, String key3) {
        String sql = this.queryBuilder.buildHanziQuery(key1, key2, key3);
        return rawQuery(sql, new String[0]);
    }

    private void logSqlError(String errCode, SQLiteException e, String queryAbbrv, String sql) {
        Map<String, String> errMap = new LinkedHashMap<>();
        errMap.put("query", queryAbbrv);
        errMap.put("sql", sql);
        errMap.put("exceptionMsg", e.getMessage());
        ErrorReporter.logEventNoContext(errCode, errMap);
    }

    public Cursor rawQuery(String sql, String... selectionArgs) {
        try {
            return this.database.rawQuery(sql, selectionArgs);
        } catch (SQLiteException e) {
            logSqlError("rawQueryError", e, null, sql);
            throw e;
        } catch (RuntimeException e2) {
            ErrorReporter.logErrorWithDetails("sqlError", e2, Collections.singletonMap("sql", sql), null);
            throw e2;
        }
    }
}
