/*
 * Turns each cursor row into an entry through the dictionary's readEntry, which reads columns 0 to
 * 4 and gives null when the id is not positive.
 */
package com.lannora.dictroid.plugin.zhs;

import android.database.Cursor;

import com.lannora.dictroid.manager.RowParser;
import com.lannora.dictroid.entry.Entry;

class EntryMapper implements RowParser {

    final ZhsDictionary dictionary;

    EntryMapper(ZhsDictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public Entry parseRow(Cursor cursor) {
        return toEntry(cursor);
    }

    public ZhsEntry toEntry(Cursor cursor) {
        return this.dictionary.readEntry(cursor);
    }
}
