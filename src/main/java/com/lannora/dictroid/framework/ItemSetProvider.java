/*
 * Declares one method that maps an entry key to an insertion-ordered LinkedHashSet.
 */
package com.lannora.dictroid.framework;

import com.lannora.dictroid.entry.EntryKey;

import java.util.LinkedHashSet;

public interface ItemSetProvider<K extends EntryKey> {
	LinkedHashSet provideSet(K entryKey);
}
