/*
 * A Chinese entry wrapping an existing ChineseTerm and description; getTerm casts the stored key
 * back to ChineseTerm.
 */
package com.lannora.dictroid.subject.zh.model;

import com.lannora.dictroid.entry.AbstractEntry;
import com.lannora.dictroid.subject.AbstractSubject;

public class ChineseEntry extends AbstractEntry implements ChineseEntryHolder {

    @Override
    public ChineseTerm getTerm() {
        return (ChineseTerm) getKey();
    }

    public ChineseEntry(ChineseTerm _key, String description, AbstractSubject subject) {
        super(_key, description, subject);
    }

}
