/*
 * Builds SQL statements that look up dictionary entries whose key1 or key2 matches a filter,
 * either directly on the entries table or through a join with the key1_index and key2_index
 * tables. queryEntries turns a filter into a StatementList, and a numeric filter is split into one
 * statement per row id range. queryCursor and buildPrefixSql find entries whose key is a prefix of
 * the input, longest key1 first, and matchesInOrder streams those rows through entryParser into a
 * sink. Whether the direct lookup uses OR or UNION is fixed once in the constructor from the
 * SQLite version.
 */
package com.lannora.dictroid.plugin.zhs;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lannora.dictroid.audio.MatchMode;
import com.lannora.dictroid.manager.DictUtils;
import com.lannora.dictroid.manager.RowParser;
import com.lannora.dictroid.query.Priority;
import com.lannora.dictroid.results.EntryAppendable;
import com.lannora.dictroid.util.SqliteDbUtils;
import com.lannora.dictroid.util.StringUtils;

import java.util.Arrays;
import java.util.List;

class EntryKeyQuery implements QueryColumns {
    private static final String TAG = EntryKeyQuery.class.getSimpleName();
    private final String dbName;
    final SQLiteDatabase database;
    private final boolean hasKeyIndexes;
    private final RowParser entryParser;
    private final int key1Index;
    private final int key1Limit;
    private final int key2Index;
    private final int key2Limit;
    private final boolean legacySchema;
    final int maxLimit;
    private final int primaryLimit;
    public DescriptionQueryBuilder resultFilter;

    /**
     * legacySchema is true when the SQLite version is unknown (null) or is below the markers in
     * any component; it switches every direct lookup to the UNION form. hasKeyIndexes looks only
     * at key1Index, and maxLimit is the truncation length used when a prefix query spans both key
     * columns.
     */
    EntryKeyQuery(String dbName, SQLiteDatabase dbConn, int[] sqliteVersion, int key1Limit, int key2Limit, int primaryLimit, int key1Index, int key2Index, RowParser entryParser) {
        this.dbName = dbName;
        this.database = dbConn;
        this.legacySchema = isVersionOlder(sqliteVersion, SqliteDbUtils.SQLITE_VERSION_MARKERS);
        this.key1Limit = key1Limit;
        this.key2Limit = key2Limit;
        this.maxLimit = Math.max(key1Limit, key2Limit);
        this.primaryLimit = primaryLimit;
        this.key1Index = key1Index;
        this.key2Index = key2Index;
        this.hasKeyIndexes = key1Index >= 0;
        this.entryParser = entryParser;
    }

    com.lannora.dictroid.query.StatementList queryEntries(String filterText, boolean checkKeyIndexes, Priority priority) {
        // 0 marks a numeric filter, which gets range-split statements; 1 is every other filter,
        // which gets a single unbounded statement per query shape.
        int whereField = MatchMode.isNumeric(filterText) ? 0 : 1;
        com.lannora.dictroid.query.StatementList list = new com.lannora.dictroid.query.StatementList();
        if (whereField == 0) {
            // split the scan into row id ranges
            List<String> keyList = SqliteDbUtils.buildRowIdRanges(this.primaryLimit, 10000);
            for (String idRange : keyList) {
                String key1Statement = buildEntrySql(filterText, idRange);
                list.addStatement(new com.lannora.dictroid.query.SqlStatement(key1Statement, priority, this.database));
            }
            // The index-table joins are added only when the caller asks for them and the index
            // exists. Each index is split over its own row id count, key1Index or key2Index,
            // rather than primaryLimit.
            if (checkKeyIndexes && this.hasKeyIndexes) {
                List<String> indexKeyList = SqliteDbUtils.buildRowIdRanges(this.key1Index, 10000);
                for (String indexId : indexKeyList) {
                    list.addSql(buildJoinSql("key1_index", filterText, indexId), priority, this.database);
                }
                for (String indexId : (List<String>) SqliteDbUtils.buildRowIdRanges(this.key2Index, 10000)) {
                    list.addSql(buildJoinSql("key2_index", filterText, indexId), priority, this.database);
                }
                return list;
            }
            return list;
        }
        // A non-numeric filter passes a null range, so the builders add no range condition.
        String key1Statement = buildEntrySql(filterText, null);
        list.addStatement(new com.lannora.dictroid.query.SqlStatement(key1Statement, priority, this.database));
        if (checkKeyIndexes && this.hasKeyIndexes) {
            list.addSql(buildJoinSql("key1_index", filterText, null), priority, this.database);
            list.addSql(buildJoinSql("key2_index", filterText, null), priority, this.database);
        }
        return list;
    }

    private String buildEntrySql(String key, String idRange) {
        String clause = DictUtils.toSqlClause(key);
        return this.legacySchema ? buildUnionSql(key, clause, idRange) : buildKeySql(key, clause, idRange);
    }

    private String buildKeySql(String key, String clause, String idRange) {
        // The OR is wrapped in parentheses when a range is present, so the range limits both key
        // columns. Without the parentheses, AND would bind only to the key1 test.
        String condition = " key1" + clause + " OR key2" + clause;
        if (idRange != null) {
            condition = " " + idRange + " AND (" + condition + ")";
        }
        String sql = "SELECT _id,key1,key2,key3,description,priority" + " FROM " + this.dbName + "." + "entries";
        return (sql + " WHERE" + condition) + " ORDER BY priority DESC";
    }

    /**
     * This form runs the same key test as two separate selects, one on key1 and one on key2. Each
     * select repeats the range prefix, and UNION merges rows that match on both columns into one
     * before the outer ORDER BY.
     */
    private String buildUnionSql(String key, String clause, String idRange) {
        String prefix = " where";
        if (idRange != null) {
            prefix = " where" + " " + idRange + " and";
        }
        String sql = "SELECT _id,key1,key2,key3,description,priority FROM (" + " SELECT * FROM " + this.dbName + "." + "entries" + prefix + " key1" + clause;
        return ((((sql + " UNION") + " SELECT * FROM " + this.dbName + "." + "entries" + prefix) + " " + "key2" + clause) + ")") + " ORDER BY priority DESC";
    }

    private String buildJoinSql(String index, String key, String idRange) {
        String itemCondition;
        // A filter with a wildcard is converted to a GLOB pattern; any other filter is compared
        // for exact equality. Both are quoted with sqlEscapeString, so the key is embedded as a
        // literal instead of bound.
        if (MatchMode.containsWildcard(key)) {
            itemCondition = " S.item" + " GLOB " + DatabaseUtils.sqlEscapeString(MatchMode.toGlob(key));
        } else {
            itemCondition = " S.item" + "=" + DatabaseUtils.sqlEscapeString(key);
        }
        String whereClause = itemCondition + " AND" + " S.entry_id = _id";
        if (idRange != null) {
            // The range string is prefixed with "S.", so it must begin with a column name that can
            // be qualified by the index table's alias. The range then limits the index rows, not
            // the entries rows.
            whereClause = " S." + idRange + " AND (" + whereClause + ")";
        }
        String selectSql = "SELECT _id,key1,key2,key3,description,priority" + " FROM " + this.dbName + "." + index + " S, " + this.dbName + "." + "entries";
        return (selectSql + " WHERE" + whereClause) + " ORDER BY priority DESC";
    }

    /**
     * matchKey1 null searches both key columns through a UNION; true searches only key1 and false
     * only key2. Ordering by length(key1) DESC puts the longest matching key first.
     */
    String buildPrefixSql(String key, Boolean matchKey1) {
        String sql;
        if (matchKey1 == null) {
            String key1Sql = buildKeyFilterSql(key, "key1");
            String key2Sql = buildKeyFilterSql(key, "key2");
            sql = "SELECT _id,key1,key2,key3,description FROM " + ("(" + key1Sql + " UNION " + key2Sql + ")");
        } else {
            String selectSql = "SELECT _id,key1,key2,key3,description FROM " + this.dbName + "." + "entries" + " WHERE ";
            sql = matchKey1.booleanValue() ? selectSql + buildKeyCondition(key, "key1") : selectSql + buildKeyCondition(key, "key2");
        }
        return sql + " ORDER BY length(key1) DESC,priority DESC";
    }

    private String buildKeyFilterSql(String key, String field) {
        String sql = "SELECT * FROM " + this.dbName + "." + "entries";
        return (sql + " WHERE ") + buildKeyCondition(key, field);
    }

    private static String buildKeyCondition(String key, String field) {
        int charCount = StringUtils.codePointCount(key);
        // A single code point can only be matched by an equal key. A longer input matches every
        // row whose field is a prefix of it.
        if (charCount == 1) {
            return field + "=" + DatabaseUtils.sqlEscapeString(key);
        }
        // The first GLOB keeps only rows that start with the input's first code point. The second
        // GLOB reverses the usual roles, using the field plus '*' as the pattern: for input "中国人"
        // it matches fields "中", "中国" and "中国人".
        return field + " GLOB " + DatabaseUtils.sqlEscapeString(StringUtils.firstCodePoint(key) + "*") + " AND " + DatabaseUtils.sqlEscapeString(key) + " glob " + field + " || '*'";
    }

    /**
     * Returns false as soon as the sink rejects an entry. Returns true when the rows run out, or
     * when grouped is false and a row's key1 is shorter than the first row's.
     */
    boolean matchesInOrder(String traditionalPrefix, boolean grouped, SQLiteDatabase db, EntryAppendable sink) {
        Cursor cursor = queryCursor(traditionalPrefix, null, db);
        int key1Col = cursor.getColumnIndex("key1");
        int prevLen = -1;
        try {
            do {
                if (!cursor.moveToNext()) {
                    return true;
                }
                int key1Len = StringUtils.codePointCount(cursor.getString(key1Col));
                // prevLen is set only from the first row and is never updated. Because rows arrive
                // sorted by key1 length descending, an ungrouped scan stops after the group of
                // rows that share the longest key length.
                if (prevLen < 0) {
                    prevLen = key1Len;
                } else if (!grouped && key1Len < prevLen) {
                    return true;
                }
            } while (sink.appendEntry(this.entryParser.parseRow(cursor)));
        } finally {
            // The cursor is closed on every exit path, including the early returns and any
            // exception thrown by the parser or the sink.
            cursor.close();
        }
        return false;
    }

    Cursor queryCursor(String prefix, Boolean pinyinOrTraditional, SQLiteDatabase db) {
        if (TextUtils.isEmpty(prefix)) {
            // Both null and "" return the shared empty cursor without touching the database.
            return QueryColumns.emptyCursor;
        }
        // Sets the truncation limit: maxLimit when both keys are searched, key1Limit for true,
        // key2Limit for false. For example, a limit of 4 cuts a 6-code-point prefix to its first 4
        // code points.
        int maxCodePoints = pinyinOrTraditional == null ? this.maxLimit : pinyinOrTraditional.booleanValue() ? this.key1Limit : this.key2Limit;
        if (StringUtils.codePointCount(prefix) > maxCodePoints) {
            prefix = StringUtils.substringCodePoints(prefix, 0, maxCodePoints);
        }
        String sql = buildPrefixSql(prefix, pinyinOrTraditional);
        return db.rawQuery(sql, new String[0]);
    }

    /**
     * Walks the components of sqliteVersion in order and returns true at the first one that is
     * smaller than the marker at the same position. It returns false only when no component is
     * smaller; for example, {3,7,0} against markers {3,8,0} returns true at the second component.
     */
    private static boolean isVersionOlder(int[] sqliteVersion, int[] versionCmps) {
        if (sqliteVersion == null) {
            return true;
        }
        // The markers must hold exactly three components; any other shape is a setup error and
        // throws.
        if (versionCmps == null || versionCmps.length != 3) {
            throw new IllegalStateException("Unexpected versionCmps: " + Arrays.asList(versionCmps));
        }
        int index = 0;
        while (true) {
            int i = index;
            if (i < sqliteVersion.length) {
                if (sqliteVersion[i] >= versionCmps[i]) {
                    index = i + 1;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
    }
}
