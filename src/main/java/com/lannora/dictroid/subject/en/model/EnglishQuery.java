/*
 * English entry key tagged with Language.EN, which pads its keys with spaces when it is turned
 * into table values.
 */
package com.lannora.dictroid.subject.en.model;

import android.content.ContentValues;

import com.lannora.dictroid.entry.EntryKey;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.ListTable;

/**
 * Main class for modeling keys for the english dictionary
 */
public class EnglishQuery extends EntryKey {

    public EnglishQuery(String headword, String reading) {
        super(Language.EN, headword, reading);
    }

    @Override
    public ContentValues toContentValues() {
        // The primary key and a non-null secondary key get a space on each side, so "cat" is
        // stored as " cat ". A null secondary key stays null and the tertiary key is passed
        // through unchanged.
        String secondaryKeyAttempt = secondaryKey == null ? null : " " + secondaryKey + " ";
        return ListTable.buildValues(" " + primaryKey + " ", secondaryKeyAttempt, tertiaryKey);
    }

}
