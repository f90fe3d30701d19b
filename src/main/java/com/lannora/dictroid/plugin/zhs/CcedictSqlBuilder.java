/*
 * Builds SQLite query strings against the attached dictionary database's entries table. At
 * construction it also sets up query objects for entries, key3 and the description index, sized
 * from each table's max row id and the dictionary's field length limits. The constructor checks
 * description_index and key1_index, then links the description builder to the entry query as its
 * resultFilter, so all three are ready before any query method is used. Key lookups inline their
 * values as quoted literals, while the id-based queries leave a single ? placeholder for the
 * caller to bind.
 */
package com.lannora.dictroid.plugin.zhs;

import com.lannora.dictroid.manager.RowParser;
import com.lannora.dictroid.query.WordListDescriptor;
import com.lannora.dictroid.util.DictionaryInfo;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.ListTable;
import com.lannora.dictroid.util.SqliteDbUtils;
import com.lannora.dictroid.util.StringUtils;

import java.util.Collections;

public class CcedictSqlBuilder implements QueryColumns {

    private final String databaseName;

    private final ZhsDatabase metadata;

    /**
     * Whether key1_index exists in the schema; when false, -1 is passed instead of a looked-up
     * size for key1_index, key2_index and key3_index.
     */
    private final boolean hasKey1Index;

    /**
     * Entry key query helper; its maxLimit caps the key length used by buildHanziQuery, and the
     * constructor sets its resultFilter to descriptionTable.
     */
    final EntryKeyQuery entries;

    final KeySetQuery key3Table;

    final DescriptionQueryBuilder descriptionTable;

    public CcedictSqlBuilder(ZhsDatabase metadata, int[] defaultLimits,
            RowParser errorHandlerParser) {
        this.metadata = metadata;
        this.databaseName = metadata.getName();
        // Runs before the size and length lookups below, several of which read description_index.
        SqliteDbUtils.waitForTable("description_index",
                this.metadata.getDatabase(), databaseName, true);
        DictionaryInfo dictInfo = metadata.getMetadata();
        hasKey1Index = SqliteDbUtils.tableExistsInSchema("key1_index",
                metadata.getDatabase(), databaseName, false);
        // A missing key1_index is only logged with the dictionary's version code, and construction
        // continues.
        if (!hasKey1Index)
            ErrorReporter.logEvent("cccedictKey1IndexTableNotExists",
                    Collections.singletonMap("dictVersionCode",
                            String.valueOf(dictInfo.versionCode)));
        // The entries size is shared by all three query objects; 125000 is used only when the max
        // row id lookup comes back negative.
        int entryTableLimit = lookupSize("entries", 125000);
        // Field lengths come from the dictionary info, with 19 as the fallback passed for both
        // key1 and key2.
        int key1Limit = dictInfo.getFieldMaxLength("entries", "key1", 19);
        int key2Limit = dictInfo.getFieldMaxLength("entries", "key2", 19);
        entries = new EntryKeyQuery(
                databaseName,
                metadata.getDatabase(),
                defaultLimits,
                key1Limit,
                key2Limit,
                entryTableLimit,
                hasKey1Index ? lookupSize("key1_index", 20000) : -1,
                hasKey1Index ? lookupSize("key2_index", 20000) : -1,
                errorHandlerParser);
        int key3Limit = dictInfo.getFieldMaxLength("entries", "key3", 91);
        key3Table = new KeySetQuery(databaseName, metadata.getDatabase(),
                key3Limit, entryTableLimit,
                hasKey1Index ? lookupSize("key3_index", 12500) : -1);
        int maxDescriptionQueryLength = dictInfo.getFieldMaxLength(
                "description_index", "item", 100);
        descriptionTable = new DescriptionQueryBuilder(databaseName,
                metadata.getDatabase(), maxDescriptionQueryLength,
                entryTableLimit, lookupSize("description_index", 210000));
        entries.resultFilter = descriptionTable;
    }

    /**
     * @return the table's max row id, or the given default if it is unknown.
     */
    private int lookupSize(String tableName, int defaultSize) {
        int rowCount = SqliteDbUtils.getMaxRowId(databaseName, tableName,
                metadata.getDatabase());
        // Any negative count falls back to the default, while zero is kept as a real size; e.g.
        // lookupSize("key3_index", 12500) gives 12500 when the lookup returns -1.
        return rowCount >= 0 ? rowCount : defaultSize;
    }

    /**
     * @return The length in characters, ignoring any explicit "*".
     */
    static int visibleLength(String str) {
        // Removes every asterisk before counting UTF-16 chars, e.g. "ni*hao*" gives 5.
        return str.replaceAll("[\\*]", "").length();
    }

    /**
     * Joins the list table W with the entries table E on the selected keys,
     * ordered by the list's row id.
     */
    String buildListQuery(WordListDescriptor list, boolean populateKey1,
            boolean populateKey2, boolean populateKey3,
            boolean populateTimestamp) {
        String result = "SELECT E.*,"
                + ListTable.buildProjection(populateKey1, populateKey2,
                        populateKey3, populateTimestamp);
        result += " FROM list W";
        // LEFT OUTER JOIN keeps every list row even without a matching entry, leaving the E
        // columns null for it.
        result += " LEFT OUTER JOIN " + databaseName + ".entries E";
        result += " ON";
        // AND is only added after an earlier condition, e.g. key1 and key3 alone give "ON
        // W.key1=E.key1 AND W.key3=E.key3".
        if (populateKey1)
            result += " W.key1=E.key1";
        if (populateKey2) {
            if (populateKey1)
                result += " AND";
            result += " W.key2=E.key2";
        }
        if (populateKey3) {
            if (populateKey1 || populateKey2)
                result += " AND";
            result += " W.key3=E.key3";
        }
        result += " ORDER BY W._id";
        return result;
    }

    /**
     * 
     * @param key1Subquery first subquery, joined on key1
     * @param key2Subquery second subquery, joined on key2
     * @return the union of both subqueries joined with the entries table,
     *         ordered by W.timestamp descending
     */
    String buildUnionQuery(String key1Subquery, String key2Subquery) {
        // Both halves of the UNION use this same projection so their columns line up; W.timestamp
        // is appended so the final ORDER BY can sort on it.
        String fields = " E.*,"
                + ListTable.buildProjection(true, true, true, true)
                + ",W.timestamp";
        String query = "SELECT" + fields;

        query += " FROM (" + key1Subquery + ") W";
        query += " LEFT OUTER JOIN " + databaseName + ".entries E";
        query += " ON W.key1=E.key1";
        // A null key2 or key3 in a subquery row acts as a wildcard, so a row with only key1 joins
        // every entry with that key1.
        query += " AND (W.key2 IS NULL OR W.key2=E.key2)";
        query += " AND (W.key3 IS NULL OR W.key3=E.key3)";
        // UNION, not UNION ALL, drops rows produced by both subqueries, and the trailing ORDER BY
        // applies to the combined result.
        query += " UNION";
        query += " SELECT" + fields;
        query += " FROM (" + key2Subquery + ") W";
        query += " LEFT OUTER JOIN " + databaseName + ".entries E";
        query += " ON W.key2=E.key2";
        query += " AND (W.key3 IS NULL OR W.key3=E.key3)";
        query += " ORDER BY W.timestamp DESC";
        return query;
    }

    /**
     * The id is bound as the query's single argument.
     */
    String buildNeighborQuery(long entryId, boolean requireBefore) {
        String cmd = "SELECT _id,key1,key2,key3,description";
        cmd += " FROM " + databaseName + ".entries";
        // With requireBefore the DESC order makes LIMIT 1 pick the largest id below the bound one,
        // e.g. binding 42 returns 41 if that row exists.
        cmd += " WHERE _id" + (requireBefore ? "<" : ">") + '?';
        if (requireBefore)
            cmd += " ORDER BY _id DESC";
        cmd += " LIMIT " + 1;
        return cmd;
    }

    String buildByIdQuery(long entryId) {
        String cmd = "SELECT _id,key1,key2,key3,description";
        cmd += " FROM " + databaseName + ".entries";
        // The id is bound by the caller to the ? placeholder rather than inlined.
        cmd += " WHERE _id=?";
        cmd += " LIMIT " + 1;
        return cmd;
    }

    String buildKeyQuery(String key1, String key2, String key3) {
        // key3 is trimmed and then wrapped in single spaces, e.g. "ni3 hao3 " becomes " ni3 hao3
        // ", and that padded form is what gets compared.
        if (key3 != null)
            key3 = ' ' + key3.trim() + ' ';
        String cmd = "SELECT _id,key1,key2,key3,description";
        cmd += " FROM "
                + (databaseName == null ? "" : databaseName + '.')
                + "entries";
        cmd += " WHERE ";
        String whereCondition = "";
        // The padded key3 selects rows only when both key1 and key2 are null; otherwise key3 only
        // influences ordering.
        if (key1 == null && key2 == null) {
            whereCondition += "key3=" + quote(key3);
        } else {
            if (key1 != null)
                whereCondition += "key1=" + quote(key1);
            if (key2 != null) {
                if (whereCondition.length() > 0)
                    whereCondition += " AND ";
                whereCondition += "key2=" + quote(key2);
            }
        }
        if (whereCondition.length() == 0)
            throw new IllegalArgumentException("There were no non-null keys");
        cmd += whereCondition;
        if (key3 != null) {
            // Sorting on the boolean comparison puts rows whose key3 equals the padded key3 first,
            // since 1 sorts above 0 in DESC.
            cmd += " ORDER BY (key3=" + quote(key3) + ") DESC";
        }
        return cmd;
    }

    String buildHanziQuery(String key1, String key2, String key3) {
        if (key3 != null)
            key3 = ' ' + key3.trim() + ' ';
        // key1 takes precedence; key2 is used only when key1 is null.
        String hanzi = (key1 == null) ? key2 : key1;
        String result;
        // A single code point goes to the exact key lookup, while longer keys use prefix GLOB
        // matching; zero code points is rejected.
        switch (StringUtils.codePointCount(hanzi)) {
        case 0:
            throw new IllegalArgumentException("hanzi is empty string");
        case 1:
            result = buildKeyQuery(key1, key2, key3);
            break;
        default:
            String cmd = "SELECT _id,key1,key2,key3,description FROM ";
            cmd += databaseName + ".entries WHERE ";
            // Keys longer than entries.maxLimit are cut to their first maxLimit code points before
            // the GLOB condition is built from them.
            if (hanzi.length() > entries.maxLimit) {
                if (key1 != null)
                    key1 = StringUtils
                            .substringCodePoints(key1, 0, entries.maxLimit);
                if (key2 != null)
                    key2 = StringUtils
                            .substringCodePoints(key2, 0, entries.maxLimit);
            }
            cmd += buildGlobCondition(key1, key2);
            // Longest key1 first, so the entry covering the most of the query ranks highest;
            // priority settles the remaining ties.
            cmd += " ORDER BY length(key1) DESC";
            if (key3 != null) {
                // entries whose key3 is a prefix of the requested key3 come first
                cmd += ",(" + quote(key3) + " GLOB key3 || '*') DESC";
            }
            cmd += ",priority DESC";
            result = cmd;
            break;
        }
        return result;
    }

    /**
     * Creates the GLOB condition for the given key1/key2 query
     * 
     * @param key1 hanzi query key1 or {@code null}
     * @param key2 hanzi query key2 or {@code null}
     * @return the GLOB condition for given query keys
     */
    private static String buildGlobCondition(String key1, String key2) {
        String glob = (key1 == null) ? "key2 GLOB "
                + quote(String.valueOf(StringUtils.firstCodePoint(key2)) + "*")
                : "key1 GLOB "
                        + quote(String.valueOf(StringUtils.firstCodePoint(key1)) + "*");
        if (key1 != null) {
            // The reversed GLOB keeps rows whose stored key is a prefix of the query, e.g. '中国人'
            // GLOB key1 || '*' holds for key1 中 or 中国 but not 中国话.
            glob += " AND " + quote(key1) + " GLOB key1 || '*'";
        }
        if (key2 != null) {
            glob += " AND " + quote(key2) + " GLOB key2 || '*'";
        }
        return glob;
    }

    /**
     * @return the given value as an SQL string literal.
     */
    private static String quote(String value) {
        // Single quotes are doubled for SQL, e.g. it's becomes 'it''s'; a null value becomes the
        // literal 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
