/*
 * Orders DictContainers by the dictUri of each container's database helper.
 * DictionaryManager.getDictComparator hands out a new instance on every call.
 */
package com.lannora.dictroid.manager;

import java.util.Comparator;

class DictUriComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareDicts((DictContainer) o1, (DictContainer) o2);
    }

    public int compareDicts(DictContainer d1, DictContainer d2) {
        return d1.getSpec().getDatabaseHelper().dictUri
                .compareTo(d2.getSpec().getDatabaseHelper().dictUri);
    }
}
