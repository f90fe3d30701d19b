package com.lannora.dictroid.entry;

import com.lannora.dictroid.subject.AbstractSubject;

import java.util.List;

/**
 * Common view of a dictionary entry: a subject, its keys with a primary one, and an optional
 * label.
 */
public interface Entry {

    /**
     * @return the subject of this entry
     */
    public AbstractSubject getSubject();

    /**
     * @return all keys
     */
    public List<EntryKey> getKeys();

    /**
     * @return the primary key
     */
    public EntryKey getKey();

    /**
     * @return a short label, or null
     */
    public String getLabel();

}
