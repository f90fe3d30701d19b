/*
 * English entry whose term and display term both come from the key's primary key; the definition
 * and subject are passed up to AbstractEntry.
 */
package com.lannora.dictroid.subject.en.model;

import com.lannora.dictroid.entry.AbstractEntry;
import com.lannora.dictroid.subject.AbstractSubject;

public class EnglishEntryImpl extends AbstractEntry implements EnglishEntry {

    private final String term;

    private final String displayTerm;

    public EnglishEntryImpl(EnglishQuery key, String definition, AbstractSubject subject) {
        super(key, definition, subject);
        this.term = key.getPrimaryKey();
        this.displayTerm = this.term;
    }
}
