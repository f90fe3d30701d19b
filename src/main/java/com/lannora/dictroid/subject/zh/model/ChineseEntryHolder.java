/*
 * An entry whose key is exposed as a ChineseTerm, the form the Chinese view code takes.
 */
package com.lannora.dictroid.subject.zh.model;

import com.lannora.dictroid.entry.Entry;

public interface ChineseEntryHolder extends Entry {
    ChineseTerm getTerm();
}
