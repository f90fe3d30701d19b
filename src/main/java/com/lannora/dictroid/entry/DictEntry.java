/*
 * Entry stored in a dictionary and identified by that dictionary and a row id. Neighbours come
 * from the dictionary's findEntry with a direction flag. The URI is the dictionary database
 * helper's base URI with the id appended. Equality here means the same dictionary object plus the
 * same id, replacing AbstractEntry's key and label check.
 */
package com.lannora.dictroid.entry;

import android.net.Uri;

import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.util.SubjectUriBuilder;

public abstract class DictEntry extends AbstractEntry implements ChainedEntry {

    protected final DictContainer dictionary;
    private final Uri baseUri;
    protected final long id;

    protected DictEntry(final DictContainer dict, final long id,
                        final EntryKey key, final String label,
                        final AbstractSubject subject) {
        super(key, label, subject);
        // Checked first because the base URI is read from the dictionary right below.
        if (dict == null)
            throw new NullPointerException("dict null");
        this.dictionary = dict;
        this.baseUri = dict.getSpec().getDatabaseHelper().dictUri;
        this.id = id;
    }

    @Override
    public DictContainer getDictionary() {
        return dictionary;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public ChainedEntry getPrevious() {
        // An id of zero or below yields null; false asks findEntry for the previous entry, and
        // true for the next.
        return dictionary == null || id <= 0 ? null : dictionary
                .findEntry(id, false);
    }

    @Override
    public ChainedEntry getNext() {
        return dictionary == null || id <= 0 ? null : dictionary
                .findEntry(id, true);
    }

    @Override
    public Uri getUri() {
        return SubjectUriBuilder.appendId(baseUri, id);
    }

    @Override
    public String toString() {
        return id + "/" + keys + "/" + label;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChainedEntry)) {
            return false;
        }
        final ChainedEntry other = (ChainedEntry) o;
        return dictionary == other.getDictionary() && id == other.getId();
    }
}
