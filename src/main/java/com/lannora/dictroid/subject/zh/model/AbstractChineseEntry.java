/*
 * The base for container-backed Chinese entries. It builds a ChineseTerm from three key fields and
 * passes it with the container's subject to DictEntry; getTerm casts the stored key back to
 * ChineseTerm.
 */
package com.lannora.dictroid.subject.zh.model;

import com.lannora.dictroid.entry.DictEntry;
import com.lannora.dictroid.manager.DictContainer;

public abstract class AbstractChineseEntry extends DictEntry implements ChineseEntryHolder {

    @Override
    public ChineseTerm getTerm() {
        return (ChineseTerm) getKey();
    }

    public AbstractChineseEntry(DictContainer _container, long recNum, String field1, String field2, String field3, String description) {
        super(_container, recNum, new ChineseTerm(field1, field2, field3), description, _container.getSubject());
    }
}
