/*
 * Indexed entry whose EntryKey is built by the subject's search from up to three key strings; the
 * raw strings, the id and the word list are kept alongside it.
 */
package com.lannora.dictroid.entry;

import com.lannora.dictroid.query.WordListDescriptor;
import com.lannora.dictroid.subject.AbstractSubject;

public abstract class KeyedEntry extends AbstractEntry implements IndexedEntry {

    private final String firstKey;

    private final String secondKey;

    private final String thirdKey;

    private final WordListDescriptor wordList;

    private final long id;

    public KeyedEntry(final long id, final String firstKey,
                      final String secondKey, final String thirdKey,
                      final String label, final WordListDescriptor wordList,
                      final AbstractSubject subject) {
        // subject must be non-null, since its search builds the key before any field is set.
        super(subject.search(firstKey, secondKey, thirdKey), label, subject);
        this.id = id;
        // The raw strings are stored separately from whatever EntryKey search built.
        this.firstKey = firstKey;
        this.secondKey = secondKey;
        this.thirdKey = thirdKey;
        this.wordList = wordList;
    }
}
