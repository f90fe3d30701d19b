/*
 * Loader used by matchesSet: the statements come from the key3 table lookup for a language set,
 * and each returned row becomes an entry through the dictionary's readEntry.
 */
package com.lannora.dictroid.plugin.zhs;

import android.database.Cursor;

import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.results.EntryAppendable;
import com.lannora.dictroid.results.EntryListLoader;

class LangSetSearch extends EntryListLoader {

    final ZhsDictionary dictionary;

    LangSetSearch(ZhsDictionary dictionary, EntryAppendable callback) {
        super(callback);
        this.dictionary = dictionary;
    }

    @Override
    protected Entry createEntry(Cursor cursor) {
        return toEntry(cursor);
    }

    protected ZhsEntry toEntry(Cursor cursor) {
        return dictionary.readEntry(cursor);
    }
}
