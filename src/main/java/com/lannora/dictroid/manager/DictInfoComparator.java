/*
 * Orders DictionaryInfo objects by their dictUri. getSortedDictInfos puts them in a TreeSet with
 * this comparator, so two infos with the same Uri count as one entry.
 */
package com.lannora.dictroid.manager;

import com.lannora.dictroid.util.DictionaryInfo;

import java.util.Comparator;

class DictInfoComparator implements Comparator {

    final DictionaryManager manager;

    DictInfoComparator(DictionaryManager dictionaryManager) {
        this.manager = dictionaryManager;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareInfos((DictionaryInfo) o1, (DictionaryInfo) o2);
    }

    public int compareInfos(DictionaryInfo d1, DictionaryInfo d2) {
        // Both arguments must be DictionaryInfo with a non-null dictUri, or the cast or the
        // compare call throws.
        return d1.dictUri.compareTo(d2.dictUri);
    }
}
