/*
 * A Chinese entry built from a word-list record. The three key fields, description, descriptor and
 * subject go to KeyedEntry, and getTerm casts the resulting key to ChineseTerm, which throws
 * ClassCastException if it is another key type.
 */
package com.lannora.dictroid.subject.zh.model;

import com.lannora.dictroid.entry.KeyedEntry;
import com.lannora.dictroid.query.WordListDescriptor;
import com.lannora.dictroid.subject.AbstractSubject;

public class ChineseDbEntry extends KeyedEntry implements ChineseEntryHolder {

    @Override
    public ChineseTerm getTerm() {
        return (ChineseTerm) getKey();
    }

    public ChineseDbEntry(long recNum, String f1, String f2, String f3, String description,
                          WordListDescriptor descriptor, AbstractSubject subject) {
        super(recNum, f1, f2, f3, description, descriptor, subject);
    }
}
