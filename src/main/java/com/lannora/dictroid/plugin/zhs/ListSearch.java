/*
 * Lists the contents of a word list through one cursor. queryCursor picks the tagged or the static
 * list query, depending on whether the list is starred, and caches the list column offsets.
 * createEntry then reads each row as a dictionary entry and, when readEntry gives null because the
 * id is not positive, builds a ChineseDbEntry from the list columns instead. The offsets stay -1
 * until queryCursor has run, so rows can only be converted after it.
 */
package com.lannora.dictroid.plugin.zhs;

import android.database.Cursor;

import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.query.WordListQuery;
import com.lannora.dictroid.results.SingleCursorResultSource;
import com.lannora.dictroid.subject.zh.model.ChineseDbEntry;
import com.lannora.dictroid.subject.zh.model.ChineseEntryHolder;

class ListSearch extends SingleCursorResultSource {

    final ZhsDictionary dictionary;

    private final WordListQuery query;

    /**
     * Column offsets, initialized in the query method.
     */
    int idColumn = -1;


    /**
     * A value of -1, either the initial one or from getColumnIndex not finding the column, makes
     * toResult pass null for this key.
     */
    int key1Column = -1;

    int key2Column = -1;

    int key3Column = -1;

    int valueColumn = -1;

    ListSearch(ZhsDictionary dictionary, DictContainer container, WordListQuery query) {
        super(container);
        this.dictionary = dictionary;
        this.query = query;
    }

    @Override
    protected Entry createEntry(Cursor cursor) {
        return toResult(cursor);
    }

    @Override
    protected long getItemId(Cursor cursor) {
        return cursor.getLong(0);
    }

    protected ChineseEntryHolder toResult(Cursor cursor) {
        ChineseEntryHolder result;
        {
            ZhsEntry entry = this.dictionary.readEntry(cursor);
            // readEntry returns null when column 0 holds an id of 0 or less, which marks a row
            // with no dictionary entry.
            if (entry == null) {
                // no dictionary entry, build one from the list columns
                long id = cursor.getLong(idColumn);
                String key1 = key1Column < 0 ? null : cursor.getString(key1Column);
                String key2 = key2Column < 0 ? null : cursor.getString(key2Column);
                String key3 = key3Column < 0 ? null : cursor.getString(key3Column);
                String value = valueColumn < 0 ? null : cursor.getString(valueColumn);
                result = new ChineseDbEntry(id, key1, key2, key3, value, query.wordList, dictionary.subject);
            } else {
                result = entry;
            }
        }
        return result;
    }

    @Override
    protected Cursor queryCursor() {
        Cursor cursor;
        if (query.isStarred()) {
            // Starred entries in lists are queried differently from
            // static, non-starred lists.
            cursor = this.dictionary.queryTaggedList(query.wordList);
        } else {
            cursor = this.dictionary.queryStaticList(query.wordList);
        }
        // A null cursor leaves every offset at -1.
        if (cursor != null) {
            // Cache the column offsets
            idColumn = cursor.getColumnIndex("list_id");
            key1Column = cursor.getColumnIndex("list_key1");
            key2Column = cursor.getColumnIndex("list_key2");
            key3Column = cursor.getColumnIndex("list_key3");
            valueColumn = cursor.getColumnIndex("list_value");
        }
        return cursor;
    }
}
