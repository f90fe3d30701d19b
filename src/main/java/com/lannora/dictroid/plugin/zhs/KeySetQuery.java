/*
 * Builds the SQL that looks up entries whose key3 matches any key in a set. Only the first key the
 * set's iterator yields is inspected: its length, whether it is numeric and whether it contains a
 * wildcard decide which statements lookup produces. A numeric key gets one statement per row id
 * range at TERTIARY priority. Any other key gets a single PRIMARY statement, and a key without a
 * wildcard also gets a join through key3_index. buildMatchCondition supplies the WHERE condition
 * shared by both statement kinds.
 */
package com.lannora.dictroid.plugin.zhs;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lannora.dictroid.audio.MatchMode;
import com.lannora.dictroid.manager.DictUtils;
import com.lannora.dictroid.query.Priority;
import com.lannora.dictroid.query.StatementList;
import com.lannora.dictroid.util.Pair2;
import com.lannora.dictroid.util.SqliteDbUtils;
import com.lannora.dictroid.util.StringUtils;

import java.util.List;
import java.util.Set;

class KeySetQuery implements QueryColumns {
    private final String dbName;
    private final SQLiteDatabase dbConn;
    private final boolean hasItemIndex;
    private final int itemIndex;
    private final int maxKeyLength;
    private final int prefixLimit;

    /**
     * hasItemIndex is true only when itemIndex is zero or more; without it, buildItemSql adds no
     * statement. prefixLimit is the row count that numeric lookups are split over.
     */
    public KeySetQuery(String dbName, SQLiteDatabase dbConn, int maxKeyLength, int prefixLimit, int itemIndex) {
        this.dbName = dbName;
        this.dbConn = dbConn;
        this.hasItemIndex = itemIndex >= 0;
        this.maxKeyLength = maxKeyLength;
        this.prefixLimit = prefixLimit;
        this.itemIndex = itemIndex;
    }

    public StatementList lookup(Set<String> keys) {
        if (keys.isEmpty()) {
            return StatementList.EMPTY;
        }
        String key = keys.iterator().next();
        // key.length() counts UTF-16 units, so a key longer than maxKeyLength returns no
        // statements at all, not a truncated query.
        if (key.length() > this.maxKeyLength) {
            return StatementList.EMPTY;
        }
        boolean numericKey = MatchMode.isNumeric(key.trim());
        StatementList statements = new StatementList();
        if (numericKey) {
            statements.addAll(lookupTertiary(keys));
        } else {
            String primarySql = buildFilterSql(keys, null, SortMode.FREQ);
            if (primarySql != null) {
                statements.addSql(primarySql, Priority.PRIMARY, this.dbConn);
            }
        }
        // The item-index join is skipped for wildcard keys. It is added after the key3 statements,
        // so it comes later in the list.
        if (!MatchMode.containsWildcard(key)) {
            String itemSql = buildItemSql(keys, true);
            if (itemSql != null) {
                statements.addSql(itemSql, Priority.PRIMARY, this.dbConn);
            }
        }
        return statements;
    }

    private StatementList lookupTertiary(Set<String> keys) {
        if (keys.isEmpty()) {
            return StatementList.EMPTY;
        }
        // One statement is built for each range string that buildRowIdRanges returns for
        // prefixLimit with step 10000. Each statement is at TERTIARY priority, below the PRIMARY
        // statements used for other keys.
        List<String> rangeList = SqliteDbUtils.buildRowIdRanges(this.prefixLimit, 10000);
        StatementList statements = new StatementList();
        for (String primaryIdRange : rangeList) {
            String primarySql = buildFilterSql(keys, primaryIdRange, SortMode.FREQ);
            if (primarySql != null) {
                statements.addSql(primarySql, Priority.TERTIARY, this.dbConn);
            }
        }
        return statements;
    }

    private String buildFilterSql(Set<String> keySet, String prefixExtra, SortMode sortMode) {
        String fullSql;
        if (keySet.isEmpty()) {
            return null;
        }
        String selectSql = "SELECT _id,key1,key2,key3,description" + " FROM " + dbName + "." + "entries" + " WHERE";
        Pair2<String, Integer> conditionPair = buildKey3Condition(keySet);
        if (conditionPair == null) {
            return null;
        }
        String conditionStr = conditionPair.first;
        int keyWidth = conditionPair.second;
        if (prefixExtra == null) {
            fullSql = selectSql + conditionStr;
        } else {
            fullSql = (selectSql + " " + prefixExtra + " AND ") + "(" + conditionStr + ")";
        }
        // NONE leaves the rows unordered. EXACT_THEN_FREQ with a positive key width sorts first by
        // key3 length capped at keyWidth + 1: with width 3, lengths 2 and 3 rank by their length
        // while lengths 4 and 9 tie at 4, and priority breaks the tie. Every other case orders by
        // priority, then by shorter key3.
        if (SortMode.NONE != sortMode) {
            fullSql = (SortMode.EXACT_THEN_FREQ != sortMode || keyWidth <= 0) ? fullSql + " ORDER BY priority DESC, LENGTH(key3) ASC" : (((fullSql + " ORDER BY MIN(LENGTH(key3)," + (keyWidth + 1) + ")") + " ASC, " + "priority" + " DESC") + ", LENGTH(") + "key3" + ") ASC";
        }
        return fullSql;
    }

    private String buildItemSql(Set<String> keys, boolean maxPriority) {
        String sql = null;
        if (!keys.isEmpty() && this.hasItemIndex) {
            Pair2<String, Integer> conditionPair = buildMatchCondition(keys, "item");
            if (conditionPair != null) {
                String conditionStr = conditionPair.first;
                // The inner select joins key3_index rows to their entries. When maxPriority is
                // set, it keeps only entries whose description contains "also pr". The outer
                // select orders the result by priority descending.
                String selectSql = ((((("SELECT _id,key1,key2,key3,description,priority FROM (" + " SELECT _id,key1,key2,key3,description,priority FROM " + this.dbName + "." + "key3_index" + " S, " + this.dbName + "." + "entries" + " E WHERE ") + conditionStr) + " AND S.entry_id = E._id") + (maxPriority ? " AND E.description GLOB '*also pr*'" : "")) + ")") + " ORDER BY " + "priority";
                sql = selectSql + " DESC";
            }
        }
        return sql;
    }

    private static Pair2<String, Integer> buildKey3Condition(Set<String> keySet) {
        return buildMatchCondition(keySet, "key3");
    }

    /**
     * Returns null for an empty set; otherwise it returns the condition and the widest
     * visibleLength among the keys, which is -1 only when no key was seen. Each key contributes
     * "matchKey<clause>", and the clauses are joined with OR.
     */
    private static Pair2<String, Integer> buildMatchCondition(Set<String> keySet, String matchKey) {
        Pair2<String, Integer> conditionPair;
        String keyMatchStr = "";
        int maxKeyWidth = -1;
        for (String key : keySet) {
            if (keyMatchStr != "") {
                keyMatchStr = keyMatchStr + " OR";
            }
            keyMatchStr = (keyMatchStr + " " + matchKey) + DictUtils.toSqlClause(key);
            maxKeyWidth = Math.max(maxKeyWidth, CcedictSqlBuilder.visibleLength(key));
        }
        switch (keySet.size()) {
            case 0:
                conditionPair = null;
                break;
            case 1:
                conditionPair = Pair2.of(keyMatchStr, Integer.valueOf(maxKeyWidth));
                break;
            default:
                // common prefix of all keys, cut before the first wildcard
                String commonStr = StringUtils.commonPrefix(keySet);
                int indexOfAsterisk = -1;
                int i = 0;
                while (true) {
                    if (i < commonStr.length()) {
                        if (commonStr.charAt(i) != '*') {
                            i++;
                        } else {
                            indexOfAsterisk = i;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (indexOfAsterisk >= 0) {
                    commonStr = commonStr.substring(0, indexOfAsterisk);
                }
                // The GLOB guard is added only when the cut prefix is non-empty after normalizing
                // and is not numeric. It is ANDed before the parenthesized OR chain, so every row
                // must start with the shared prefix. Otherwise the OR chain is used alone.
                if (!MatchMode.normalize(commonStr.trim()).equals("") && !MatchMode.isNumeric(commonStr.trim())) {
                    conditionPair = Pair2.of(" " + matchKey + " GLOB " + DatabaseUtils.sqlEscapeString(MatchMode.escapeGlob(commonStr) + "*") + " AND (" + keyMatchStr + ")", Integer.valueOf(maxKeyWidth));
                } else {
                    conditionPair = Pair2.of(keyMatchStr, Integer.valueOf(maxKeyWidth));
                }
                break;
        }
        return conditionPair;
    }
}
