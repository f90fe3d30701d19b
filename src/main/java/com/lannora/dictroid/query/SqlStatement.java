/*
 * Pages through the results of raw SQL by appending LIMIT and OFFSET clauses. Each fetch advances
 * the offset only after a full page comes back.
 */
package com.lannora.dictroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannora.dictroid.util.Pair2;
import com.lannora.dictroid.util.Readiness;

public class SqlStatement extends Statement {

    public SqlStatement(String sql, Priority priority, SQLiteDatabase database) {
		super(priority);
		if (sql == null) throw new NullPointerException("sql null");
		this.sql = sql;
		this.database = database;
	}
    
	@Override
	public synchronized Pair2 fetch(int count, Readiness readiness) {
		// The query runs before the readiness check, and when readiness is already ready the
		// method returns null.
		final String preloadablePartialSql = buildLimitQuery(sql, count, offset);
		final Cursor cursor =
		        database.rawQuery(preloadablePartialSql, NO_ARGS);
		Pair2 pair = null;
		if (false == readiness.isReady()) {
			final int readCount = cursor.getCount();
			// For example, with count 20 the first call runs "… LIMIT 20", and a full page of 20
			// rows moves the offset to 20 for "… LIMIT 20 OFFSET 20"; a shorter page leaves the
			// offset unchanged and reports hasMore as false.
			if (readCount >= count) {
				offset += readCount;
			}
            boolean hasMore = readCount >= count;
			pair = Pair2.of(cursor, hasMore);
		}
		return pair;
	}


    /**
     * With an offset of 0 the OFFSET clause is left out; the statement is expected to have no
     * LIMIT of its own.
     */
    public static String buildLimitQuery(String sql, int count, int offset) {
		String preloadablePartialSql = sql + " LIMIT " + count;
		if (offset > 0) {
			preloadablePartialSql += " OFFSET " + offset;
		}
		return preloadablePartialSql;
	}

	final public String sql;
	final private SQLiteDatabase database;
	private int offset = 0;

	
	@Override
	public String toString() {
		return super.toString() + ":" + sql;
	}
	
    private static final String TAG = SqlStatement.class.getSimpleName();
}
