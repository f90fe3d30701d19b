/*
 * Base entry with one key, a label and a subject; getKeys is an immutable one-item list of that
 * key. Child entries added through addEntry must share the subject and are skipped if already
 * present by equals. Equality compares the first key and the label, and hashCode uses the key
 * alone, so equal entries hash alike.
 */
package com.lannora.dictroid.entry;

import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractEntry implements Entry {

    protected final EntryKey key;

    protected final List<EntryKey> keys;

    protected final String label;

    protected final AbstractSubject subject;

    /**
     * getEntries returns this list itself, not a copy.
     */
    private final List<Entry> entries = new ArrayList<Entry>();

    protected AbstractEntry(final EntryKey key, final String label,
                            final AbstractSubject subject) {
        super();
        this.key = key;
        this.keys = Collections.<EntryKey> singletonList(key);
        this.label = label;
        this.subject = subject;
    }

    @Override
    public final AbstractSubject getSubject() {
        return subject;
    }

    @Override
    public List<EntryKey> getKeys() {
        return keys;
    }

    @Override
    public EntryKey getKey() {
        return key;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /**
     * A different subject throws IllegalArgumentException; a duplicate returns false and leaves
     * the list unchanged.
     */
    public boolean addEntry(final Entry entry) {
        if (!getSubject().equals(entry.getSubject()))
            throw new IllegalArgumentException(
                    "entry has a different subject code: " + entry.getSubject());
        return entries.contains(entry) ? false : entries.add(entry);
    }

    @Override
    public String toString() {
        return keys + "/" + label;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Entry)) {
            return false;
        }
        final Entry other = (Entry) o;
        // Works against any Entry by taking its first key.
        if (!AppUtils.equalsSafe(key, other.getKeys().get(0))) {
            return false;
        }
        if (!AppUtils.equalsSafe(label, other.getLabel())) {
            return false;
        }
        return true;
    }
}
