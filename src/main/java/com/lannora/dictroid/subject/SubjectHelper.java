/*
 * Static lookups that go from an entry to its subject's renderer, and from a language to the first
 * container of that subject's sorted bindings. Each returns null when an input or an intermediate
 * result is absent.
 */
package com.lannora.dictroid.subject;

import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.entry.EntryRenderer;
import com.lannora.dictroid.framework.AppFacade;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.util.Language;

import java.util.SortedSet;

public class SubjectHelper {

    public static EntryRenderer resolveEntry(
            Entry entry) {
        return (entry == null) ? null : entry.getSubject()
                .getRenderer(entry);
    }

    /**
     * 
     * @return the first dictionary container which corresponds to the specified
     *         language, according to the sorting comparator choice.
     */
    public static DictContainer firstBindingFor(Language dictRef,
            AppFacade facade) {
        // Stays null when dictRef is null, the facade has no subject for it, or the subject has no
        // containers.
        DictContainer first = null;
        if (dictRef != null) {
            AbstractSubject subject = facade.getSubjectDictionary(dictRef);
            if (subject != null) {
                SortedSet dicts = subject.getSortedBindings();
                if (dicts != null && !dicts.isEmpty())
                    first = (DictContainer) dicts.first();
            }
        }
        return first;
    }

}
