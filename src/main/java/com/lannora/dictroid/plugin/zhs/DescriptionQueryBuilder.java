package com.lannora.dictroid.plugin.zhs;

import android.database.sqlite.SQLiteDatabase;

import com.lannora.dictroid.audio.MatchMode;
import com.lannora.dictroid.audio.Query;
import com.lannora.dictroid.audio.ReadingQuery;
import com.lannora.dictroid.manager.DictUtils;
import com.lannora.dictroid.query.Priority;
import com.lannora.dictroid.query.StatementList;
import com.lannora.dictroid.util.Pair2;
import com.lannora.dictroid.util.SqliteDbUtils;
import com.lannora.dictroid.util.StringUtils;

import java.util.List;

/**
 * Builds queries for the description_index table of the DB.
 */
public class DescriptionQueryBuilder implements QueryColumns {

    private final String dbName;

    /**
     * Row limit for the SPREAD LIKE queries, split into row id ranges of 10000.
     */
    private final int itemLimit;

    /**
     * Row limit for single-token key queries, split into row id ranges the same way.
     */
    private final int subItemLimit;

    private final int entryCount;

    private final SQLiteDatabase database;

    public DescriptionQueryBuilder(String dbName, SQLiteDatabase database, int entryCount,
                                   int itemLimit, int subItemLimit) {
        this.dbName = dbName;
        this.database = database;
        this.itemLimit = itemLimit;
        this.subItemLimit = subItemLimit;
        this.entryCount = entryCount;
    }

    /**
     * Builds the statements for a description query.
     */
    StatementList buildQuery(final Query query, MatchMode pattern) {
        StatementList stmts;
        final String queryText = query.normalizedStr;
        // An empty query yields StatementList.EMPTY before the pattern is checked, so a null
        // pattern is accepted here.
        if (MatchMode.isEmpty(queryText)) {
            stmts = StatementList.EMPTY;
        } else if (pattern == null) {
            throw new NullPointerException("pattern null");
        } else switch (pattern) {
            case NONE:
                // exact word match including the reading, primary priority
                stmts = new StatementList();
                stmts.addAll(
                        buildPatternQuery(query, true, MatchMode.NONE, true, Priority.PRIMARY)
                );
                break;
            // Both statements are SECONDARY, and the one with the reading is added first.
            case PREFIX:
                // single wildcard at the end
                stmts = new StatementList();
                // (1) including the reading
                stmts.addAll(
                        buildPatternQuery(query, true, MatchMode.PREFIX, false, Priority.SECONDARY));
                // (2) description only, no reading
                stmts.addAll(
                        buildPatternQuery(query, false, MatchMode.PREFIX, false, Priority.SECONDARY));
                break;
            case SUFFIX:
                // single wildcard at the beginning
                stmts = buildPatternQuery(query, true, MatchMode.SUFFIX, true, Priority.TERTIARY);
                break;
            case INFIX:
                // wildcards at front and back
                stmts = buildPatternQuery(query, true, MatchMode.INFIX, true, Priority.TERTIARY);
                break;
            // Key queries run only for multi-word input, but the LIKE query on entries runs for
            // any non-blank text.
            case SPREAD:
                stmts = new StatementList();

                if (query.isMultiWord()) {
                    stmts.addAll(
                            buildPatternQuery(query, true, MatchMode.SPREAD, false, Priority.TERTIARY));

                    // if there is more than two characters and the query does not end with a
                    // space, add a description only query
                    if (queryText.length() > 2 &&
                            !queryText.endsWith(" ")) {
                        stmts.addAll(buildPatternQuery(query, false, MatchMode.SPREAD, false, Priority.TERTIARY));
                    }
                }
                {
                    String desclookup = queryText;
                    // strip off wildcards at the start and end
                    if (desclookup.startsWith("*")) {
                        desclookup = desclookup.substring(0);
                    }
                    // The trailing '*' is dropped because buildLikeClause adds its own wildcards
                    // at both ends.
                    if (desclookup.endsWith("*")) {
                        desclookup = desclookup.substring(0, desclookup.length() - 1);
                    }
                    // LIKE query on the description with TERTIARY priority
                    if (!StringUtils.isBlank(desclookup)) {
                        stmts.addAll(buildListQuery(desclookup, false,
                                this.itemLimit));
                    }
                }

                break;
            default:
                throw new UnsupportedOperationException(
                        "filterType not supported for description: " + pattern);
        }
        return stmts;
    }

    /**
     * readingMatch is passed to buildKeyPair as wordStart, and exactDescMatch as wordEnd.
     */
    private StatementList buildPatternQuery(Query query, boolean readingMatch, MatchMode matchMode,
                                            boolean exactDescMatch, Priority priority) {
        Pair2<String, String> keys = buildKeyPair(query, readingMatch, exactDescMatch, matchMode);
        return buildKeyQuery(keys.first, keys.second, priority);
    }

    private StatementList buildKeyQuery(String readingKey, String descKey,
                                        Priority priority) {
        StatementList stmts = new StatementList();
        String keyTrim = descKey.trim();
        // A single-token key gets one statement per row id range, all with the same priority. A
        // multi-token key runs as one statement with no range.
        if (MatchMode.isSingleToken(keyTrim)) {
            List<String> ranges = SqliteDbUtils.buildRowIdRanges(subItemLimit, 10000);
            for (final String range : ranges) {
                stmts.addSql(buildSql(readingKey, descKey, range), priority, database);
            }
        } else {
            stmts.addSql(buildSql(readingKey, descKey, null), priority, database);
        }
        return stmts;
    }

    private String buildSql(final String readingKey, final String descKey,
                            final String rowIdRange) {
        // dbName qualifies both tables. Index rows join to entries through T.entry_id = _id.
        String sql = "SELECT _id,key1,key2,key3,description" + " FROM " + dbName + "." +
                "description_index" + " T, " + dbName + "." + "entries" +
                " WHERE";
        String where = " T.item" + DictUtils.toSqlClause(descKey);
        if (!StringUtils.isBlank(readingKey)) {
            where += " AND T.sub_item" + DictUtils.toSqlClause(readingKey);
        }
        where += " AND T.entry_id = _id";
        // The range goes first and the rest is put in parentheses, so its ANDs stay grouped.
        if (rowIdRange != null) {
            where = " T." + rowIdRange + " AND (" + where + ")";
        }
        sql += where;
        // subtract the length of the searchtext from the term length, to ensure
        // that exact matches come first
        int itemLength = CcedictSqlBuilder.visibleLength(descKey);
        if (readingKey == null) {
            // Without a reading, rows with no sub_item come first among otherwise equal rows.
            sql +=
                    " ORDER BY 2 * MIN(LENGTH(item)-" + itemLength + ",1) ASC" +
                            ", priority DESC" +
                            ", LENGTH(item) ASC" +
                            ", (sub_item IS NULL) DESC";
        } else {
            int readingLength = readingKey == null ? 0 : CcedictSqlBuilder.visibleLength(readingKey);
            // The description term counts twice. A reading that is only longer adds 1, so it ranks
            // below a longer description, which adds 2.
            sql +=
                    " ORDER BY 2 * MIN(LENGTH(item)-" + itemLength + ",1)+" +
                            "MIN(IFNULL(LENGTH(sub_item),0)-" + readingLength + ",1) ASC" +
                            ", priority DESC" +
                            ", LENGTH(item) ASC";
        }
        return sql;
    }

    /**
     * Build LIKE queries on the description, one per row id range.
     */
    StatementList buildListQuery(String list, boolean tokenize,
                                 int itemLimit) {
        // Each row id range gets its own LIKE statement, all TERTIARY.
        List<String> ranges = SqliteDbUtils.buildRowIdRanges(itemLimit, 10000);
        StatementList stmtList = new StatementList();
        for (String range : ranges) {
            String clause = buildLikeClause(list, tokenize, range);
            stmtList.addSql(clause, Priority.TERTIARY, database);
        }
        return stmtList;
    }

    /**
     * Builds the statement for one range. With tokenize, the term is trimmed and wrapped in
     * spaces, so "red" becomes "* red *". Without it, the pattern is "*red*". The pattern goes
     * through MatchMode.escapeLike before quoting.
     */
    private String buildLikeClause(String term, boolean tokenize, String rowIdRange) {
        String where = "SELECT _id,key1,key2,key3,description" + " FROM " + dbName + "." +
                "entries" + " WHERE";
        // The range is left unqualified because only entries is selected here.
        if (rowIdRange != null) {
            where = where + " " + rowIdRange + " AND";
        }
        where = where + " description";
        // put the search string into tokens if indicated
        String tokSubstr;
        if (tokenize) {
            tokSubstr = "*" + " " + term.trim() + " ";
        } else {
            tokSubstr = "*" + term;
        }
        // append wildcard character over all search query types
        tokSubstr += '*';
        // add LIKE clause, escaping all search tokens
        where += " LIKE '" + MatchMode.escapeLike(tokSubstr) + "'";
        return where;
    }

    /**
     * Split the query string in order to form a key query.
     */
    private static Pair2<String, String> buildKeyPair(Query query, boolean wordStart,
                                                      boolean wordEnd, MatchMode matchMode) {
        String readingKey;
        // if a reading was entered, and this isn't a SPREAD search, add it as a key
        if (query instanceof ReadingQuery && MatchMode.SPREAD != matchMode) {
            ReadingQuery rq = (ReadingQuery) query;
            readingKey = rq.reading;
            if (readingKey != null) {
                readingKey = "*" + " " + readingKey.trim() + " " + "*";
            }
        } else {
            readingKey = null;
        }
        // build the string for matching the description
        String descKey = query.normalizedStr;
        // Multi-token text gets a leading space. Single tokens are left as entered.
        if (!descKey.startsWith(" ") &&
                !MatchMode.isSingleToken(descKey.trim())) {
            descKey = " " + descKey;
        }
        // The wordStart check tests completeness on the trimmed text. The else branch tests the
        // untrimmed text.
        if (wordStart) {
            if (!descKey.endsWith(" ") && !MatchMode.isComplete(descKey.trim())) {
                descKey += " ";
            }
        } else {
            if (!descKey.endsWith(" ")) {
                // a complete string gets a trailing space,
                // otherwise a wildcard character is added to search for partial words
                if (MatchMode.isComplete(descKey)) {
                    descKey += " ";
                } else {
                    descKey += '*';
                }
            }
        }
        // wordEnd (exactDescMatch) and matchMode are applied last, by the query's language.
        String allSubLang = query.lang.normalize(descKey, wordEnd, matchMode, false);
        return new Pair2<String, String>(readingKey, allSubLang);
    }
}
