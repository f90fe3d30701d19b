/*
 * Serves a Chinese-English dictionary from a database attached to the app session. open attaches
 * the file and creates the query database and SQL builder that later lookups use. findSearchResult
 * hands word-list and typed-lookup queries to ListSearch and EntrySearch, the matches methods feed
 * loaders with statements from the SQL builder, and findEntry reads single rows. Rows become
 * entries through readEntry, which expects _id, key1, key2, key3 and description in columns 0 to 4
 * and removes separator dots from the keys.
 */
package com.lannora.dictroid.plugin.zhs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lannora.dictroid.audio.HanziUtil;
import com.lannora.dictroid.audio.Languages;
import com.lannora.dictroid.audio.MatchMode;
import com.lannora.dictroid.audio.PinyinUtils;
import com.lannora.dictroid.audio.Query;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.entry.EntryRenderer;
import com.lannora.dictroid.query.MatchType;
import com.lannora.dictroid.query.Priority;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.query.TypedLookup;
import com.lannora.dictroid.query.WordListDescriptor;
import com.lannora.dictroid.query.WordListQuery;
import com.lannora.dictroid.results.EntryAppendable;
import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.subject.zh.ChineseSubject;
import com.lannora.dictroid.subject.zh.PinyinSearchMatcher;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.StringUtils;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Allows searching of a Chinese-English dictionary.
 */
public class ZhsDictionary extends PinyinSearchMatcher {
    /**
     * Chinese dictionary backed by the session's SQLite database. queryDatabase and sqlBuilder are
     * set only by open(), so every query needs a successful open first.
     */
    private static final String logTag = ZhsDictionary.class.getSimpleName();
    final ChineseSubject subject;
    public ZhsDatabase queryDatabase;
    private final File dbFile;
    private final AppSessionService session;
    private CcedictSqlBuilder sqlBuilder;
    private final ZhsEntryFormatter entryFormatter;

    public ZhsDictionary(DictContainerImpl container) {
        super(container);
        this.dbFile = container.getDatabaseFile();
        this.subject = container.getChineseSubject();
        this.session = subject.getSession();
        this.entryFormatter = new ZhsEntryFormatter(this);
    }

    @Override
    public ChineseSubject getSubject() {
        return subject;
    }

    /**
     * Attaches the database file under the container id, wraps the session database in a
     * ZhsDatabase that maps rows with an EntryMapper, and registers it as a resource; the fields
     * are assigned only after all of this succeeds.
     */
    public void open() {
        try {
            session.attachDatabase(getContainerId(), dbFile, true);
            SQLiteDatabase db = session.getDb();
            ZhsDatabase queryDatabase = new ZhsDatabase(db, getSpec().getDatabaseHelper(),
                    getContainerId(), new EntryMapper(this),
                    session.getApplicationContext());
            AppUtils.registerResource(queryDatabase);
            this.queryDatabase = queryDatabase;
            sqlBuilder = queryDatabase.getQueryBuilder();
        } catch (SQLiteException e) {
            session.detachDatabase(getContainerId());
            try {
                // delete the database file in the case of an error
                dbFile.delete();
            } catch (Exception ex) {
                Log.e(logTag, "Unable to delete dbFile: " + dbFile, ex);
            }
            throw e;
        } catch (RuntimeException e) {
            // release the database, then re-throw
            session.detachDatabase(getContainerId());
            throw e;
        } catch (Exception e) {
            session.detachDatabase(getContainerId());
            throw new IllegalStateException("open db timeout");
        }
    }

    @Override
    public void close() {
        // queryDatabase and sqlBuilder are not cleared, so queries after close still reach the
        // released database.
        session.detachDatabase(getContainerId());
    }

    /**
     * Return an iterator for the given list query.
     */
    private ResultSource newListIterator(WordListQuery query) {
        // The dictionary is passed twice, as the entry reader and as the container the result
        // source belongs to.
        return new ListSearch(this, this, query);
    }

    @Override
    public ZhsEntry findEntry(long dbId) {
        ZhsEntry entry = null;
        // Returns null when the cursor is null, empty, or its first row has a non-positive id; an
        // existing cursor is closed in every case.
        Cursor cursor = queryDatabase.queryEntryById(dbId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    entry = readEntry(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return entry;
    }

    @Override
    public ZhsEntry findEntry(long dbId, boolean forward) {
        ZhsEntry entry = null;
        Cursor cursor = queryDatabase.queryEntry(dbId, forward);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    entry = readEntry(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return entry;
    }

    /**
     * Return an iterator for the given entry.
     */
    private ResultSource newEntryIterator(
            TypedLookup query) {
        return new EntrySearch(this, this, query);
    }

    /**
     * relevantKeys must hold at least one element, since element 0 is read unconditionally; a
     * missing second or third key becomes null.
     */
    Cursor queryKeys(MatchType matchType, String... relevantKeys) {
        String key1 = relevantKeys[0];
        String key2 =
                relevantKeys.length > 1 ? relevantKeys[1] : null;
        String key3 =
                relevantKeys.length > 2 ? relevantKeys[2] : null;
        Cursor cursor;
        switch (matchType) {
            // Inverse prefix lookups go to the alternate-key query and skip the 的 retry below.
            case INVERSE_PREFIX:
            case INVERSE_PREFIX_DEEP:
                cursor = queryDatabase.queryByAlternateKey(key1, key2, key3);
                break;
            default:
                cursor = queryDatabase.queryByKey(key1, key2, key3);
                // if nothing is found, and an extra 的 is included at the end, remove it and re-run
                String extraTerm = key2 == null ? key1 : key2;
                if (cursor != null &&
                        cursor.getCount() == 0 &&
                        extraTerm != null &&
                        // remove extraneous 的 from search string
                        StringUtils.codePointCount(extraTerm) > 1 &&
                        extraTerm.endsWith("的")
                        && (key3 == null ||
                        key3.endsWith("de5")
                )
                        ) {
                    cursor.close();
                    // Each key is stripped on its own test, so key1 loses 的 even when the check
                    // above ran on key2.
                    if (key1 != null && key1.endsWith("的")) {
                        key1 = key1.substring(0, key1.length() - 1);
                    }
                    if (key2 != null && key2.endsWith("的")) {
                        key2 = key2.substring(0, key2.length() - 1);
                    }
                    if (key3 != null && key3.endsWith("de5")) {
                        key3 = key3.substring(0, key3.length() - 3).trim();
                        if (key3.endsWith(",")) {
                            key3 = key3.substring(0, key3.length() - 1);
                        }
                    }
                    Log.d(logTag, "Retrying keys query with: " + key1 + ", " + key2 + ", " + key3);
                    cursor = queryDatabase.queryByKey(key1, key2, key3);
                }
        }
        return cursor;
    }

    ZhsEntry readEntry(Cursor cursor) {
        return readEntryColumns(cursor, 0, 1, 2, 3, 4);
    }

    private ZhsEntry readEntryColumns(Cursor cursor, int idCol, int key1Col, int key2Col, int key3Col,
                                      int descCol) {
        ZhsEntry entry;
        long id = cursor.getLong(idCol);
        // A non-positive id marks a row without a dictionary entry; ListSearch relies on this null
        // to build its fallback entry.
        if (id <= 0) {
            // no entry for a non-positive id
            entry = null;
        } else {
            String key1 = cursor.getString(key1Col), key2 = cursor.getString(key2Col), key3 =
                    cursor.getString(key3Col), description = cursor.getString(descCol);
            // Katakana middle dots (U+30FB) are removed from the first two keys, while a middle
            // dot (U+00B7) in key3 collapses with its surrounding whitespace into one space, so
            // "zhong1 · guo2" becomes "zhong1 guo2".
            if (key1 != null && key1.indexOf('\u30fb') >= 0) {
                key1 = key1.replaceAll("\u30fb", "");
            }
            if (key2 != null && key2.indexOf('\u30fb') >= 0) {
                key2 = key2.replaceAll("\u30fb", "");
            }
            if (key3 != null && key3.indexOf('\u00b7') >= 0) {
                key3 = key3.replaceAll("\\s*\u00b7\\s*", " ");
            }
            entry = new ZhsEntry(this, id, key1, key2, key3, description);
        }
        return entry;
    }

    Cursor queryStaticList(WordListDescriptor descriptor) {
        // loadWordList returns the list's column names, and the flags for key1, key2, key3 and
        // value decide the query the SQL builder produces.
        List<String> columns = session.loadWordList(descriptor);
        Log.i(logTag, "Running static list query for id: " + descriptor.key);
        boolean hasKey1 = columns.contains("key1");
        boolean hasKey2 = columns.contains("key2");
        boolean hasKey3 = columns.contains("key3");
        boolean hasValue = columns.contains("value");
        String queryStr = sqlBuilder.buildListQuery(descriptor, hasKey1, hasKey2, hasKey3, hasValue);
        return queryDatabase.getDatabase().rawQuery(queryStr, null);
    }

    Cursor queryTaggedList(WordListDescriptor descriptor) {
        session.loadWordList(descriptor);
        // With no key the whole list table is split by whether key1 is set; with a key, rows are
        // joined through tagging to the tag equal to the key, bound as ?1, and unstarred rows also
        // need a non-null key2.
        String key = descriptor.key;
        String starred =
                key == null ?
                        "SELECT F.* FROM list F WHERE NOT key1 is NULL" :
                        "SELECT F.* FROM list F,tagging I,tags T WHERE " +
                                "NOT key1 is NULL AND " +
                                "T.tag=?1 AND " +
                                "T._id=I.tag_id AND " +
                                "F._id=I.starred_id";
        String unstarred =
                key == null ?
                        "SELECT F.* FROM list F WHERE key1 is NULL" :
                        "SELECT F.* FROM list F,tagging I,tags T WHERE " +
                                "key1 IS NULL AND NOT key2 is NULL AND " +
                                "T.tag=?1 AND " +
                                "T._id=I.tag_id AND " +
                                "F._id=I.starred_id";
        String query = sqlBuilder.buildUnionQuery(starred, unstarred);
        String params[] = key == null ? null : new String[]{key};
        Cursor cursor = queryDatabase.getDatabase().rawQuery(query, params);
        cursor.moveToFirst();
        return cursor;
    }

    @Override
    public ResultSource findSearchResult(SubjectQuery targetQuery) {
        final ResultSource result;
        // A query that is both a WordListQuery and a TypedLookup is treated as a list, since that
        // test comes first.
        if (targetQuery == null) {
            throw new NullPointerException("targetQuery is null");
        } else if (targetQuery instanceof WordListQuery) {
            result = newListIterator((WordListQuery) targetQuery);
        } else if (targetQuery instanceof TypedLookup) {
            result = newEntryIterator((TypedLookup) targetQuery);
        } else {
            throw new UnsupportedOperationException(
                    "Unsupported targetQuery type: " + targetQuery.getClass());
        }
        return result;
    }

    /**
     * @return A list of languages that probably should be searched to find results.
     */
    @Override
    public LinkedHashSet search(String queryStr) {
        LinkedHashSet langs = new LinkedHashSet<>();
        // Any Hanzi makes Chinese the only language; otherwise English is always included, and the
        // default language is added before it when the text could be pinyin, the LinkedHashSet
        // keeping that order.
        if (HanziUtil.containsHanzi(queryStr)) {
            langs.add(Languages.CHINESE);
        } else {
            // The second argument is true only for a query of at most one character after
            // trimming.
            if (PinyinUtils.hasSyllableMatch(queryStr, queryStr.trim().length() <= 1)) {
                // add the default language if there are possible pinyin syllables
                langs.add(Languages.DEFAULT_LANG);
            }
            langs.add(Languages.ENGLISH);
        }
        return langs;
    }

    @Override
    public boolean matchesSet(Set langs, EntryAppendable callback) {
        // The key3 table lookup turns the language set into statements that the loader runs,
        // appending entries to callback.
        return new LangSetSearch(this, callback)
                .load(sqlBuilder.key3Table.lookup(langs));
    }

    @Override
    public boolean matchesText(String queryString, EntryAppendable callback) {
        // Statements for the text come from the entries builder at primary priority; the loader
        // appends the resulting entries to callback and returns its result.
        return new KeyStringSearch(this, callback)
                .load(sqlBuilder.entries.queryEntries(queryString, true, Priority.PRIMARY));
    }

    @Override
    public boolean matchesOther(Query query, MatchMode matchMode, EntryAppendable callback) {
        // Only English is accepted here; any other language, Chinese included, throws before a
        // statement is built.
        if (Languages.ENGLISH != query.lang) {
            throw new IllegalArgumentException("unsupported 'other' lang: " + query.lang);
        }
        return new OtherLangSearch(this, callback)
                .load(sqlBuilder.descriptionTable.buildQuery(query, matchMode));
    }

    @Override
    public boolean matchesPlainText(String queryString, EntryAppendable callback) {
        // Unlike the other match methods, no loader is made here: the entries builder runs the
        // matching itself against the session database and reports to callback.
        return sqlBuilder.entries.matchesInOrder(queryString, false, queryDatabase.getDatabase(), callback);
    }

    @Override
    public EntryRenderer getRenderer() {
        return entryFormatter;
    }
}
