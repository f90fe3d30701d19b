/*
 * Runs one key lookup as a single-cursor result source: queryCursor asks the dictionary for rows
 * matching the lookup's match type and keys, and each row becomes an entry through readEntry.
 */
package com.lannora.dictroid.plugin.zhs;

import android.database.Cursor;

import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.query.TypedLookup;
import com.lannora.dictroid.results.SingleCursorResultSource;
import com.lannora.dictroid.subject.zh.model.AbstractChineseEntry;

class EntrySearch extends SingleCursorResultSource {

    final ZhsDictionary dictionary;
    private final TypedLookup query;

    EntrySearch(ZhsDictionary dictionary, DictContainer container, TypedLookup query) {
        super(container);
        this.dictionary = dictionary;
        this.query = query;
    }

    @Override
    protected Entry createEntry(Cursor cursor) {
        return toEntry(cursor);
    }

    @Override
    protected long getItemId(Cursor cursor) {
        // Column 0 is the entry _id, the same column readEntry checks, so item ids match entry
        // ids.
        return cursor.getLong(0);
    }

    protected AbstractChineseEntry toEntry(Cursor cursor) {
        return this.dictionary.readEntry(cursor);
    }

    @Override
    public Cursor queryCursor() {
        Cursor cursor = this.dictionary.queryKeys(query.type, query.keys);
        return cursor == null ? null : cursor;
    }

}
