/*
 * Wires up the English subject. Search items become EnglishQuery keys, and matching patterns are
 * derived from a normalized headword. Entries are rendered by one shared EnglishEntryRenderer
 * unless they are chained to another dictionary. createListKey is the single parser for key items
 * and is used by both search and parseWord. External links come from a new ExternalLinksProvider
 * on each request, which reloads the saved link order from preferences.
 */
package com.lannora.dictroid.subject.en;

import com.lannora.dictroid.audio.EnglishConstants;
import com.lannora.dictroid.audio.EnglishSpec;
import com.lannora.dictroid.audio.Languages;
import com.lannora.dictroid.audio.Query;
import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.entry.EntryKey;
import com.lannora.dictroid.entry.EntryRenderer;
import com.lannora.dictroid.framework.ActivityCallback;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.framework.ItemSetProvider;
import com.lannora.dictroid.results.EntryAppendable;
import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.subject.en.model.EnglishEntryImpl;
import com.lannora.dictroid.subject.en.model.EnglishQuery;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.dictroid.util.SubjectUriBuilder;
import com.lannora.dictroid.util.SyllablePlayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Subject implementation for english
 */
public class EnglishSubject extends AbstractSubject {

    /**
     * Built once per subject from the superclass's config store and reused for all non-chained
     * entries.
     */
    private final EnglishEntryRenderer renderer;


    public EnglishSubject(AppSessionService appService) {
        super(Language.EN, appService);
        this.renderer = new EnglishEntryRenderer(getConfigStore());
    }

    /**
     * Each call builds a new provider, which reads the saved link order again.
     */
    public ExternalLinksProvider createLinkProvider() {
        return new ExternalLinksProvider(this);
    }

    /**
     * The first item is the headword and must be present and non-null. An empty array throws
     * IllegalArgumentException and a null headword throws NullPointerException. The optional
     * second item is trimmed and prefixed with one space, and any later items are ignored.
     * Example: ("  cat ", " noun ") gives headword "cat" and reading " noun".
     */
    public EnglishQuery createListKey(String... items) {
        if (items.length < 1) throw new IllegalArgumentException("no listKeys items: " + items);
        String headword = items[0];
        if (headword == null) throw new NullPointerException("listKey1 null");
        headword = headword.trim();
        String reading = items.length == 1 ? null : items[1];
        if (reading != null) reading = ' ' + reading.trim();
        return new EnglishQuery(headword, reading);
    }

    @Override
    public EntryKey search(String... items) {
        return createListKey(items);
    }

    @Override
    public List listMatches(Entry entry) {
        String headword = ((EnglishQuery) entry.getKey()).getPrimaryKey();
        // Patterns are built from the normalized form, not the raw headword, and a blank
        // normalized form means no patterns at all.
        String normalized = Languages.ENGLISH.createQuery(headword).normalizedStr;
        if (StringUtils.isBlank(normalized)) {
            return Collections.emptyList();
        }

        List<String> matches = new LinkedList<String>();
        // Patterns are returned in the order they are added.
        matches.add("* " + normalized + " *");
        matches.add(normalized + " #*");
        matches.add(normalized + " *");
        // Runs of characters other than ASCII letters and digits collapse to single spaces.
        // Example: if the normalized form is "ice-cream", this gives "ice cream", which has two
        // words, so "* ice* cream *" is added. A single word adds nothing here.
        String onlyAlphaNumericsAndSpaces = normalized.replaceAll("[^a-zA-Z0-9]+", " ").trim();
        // only add this term when it splits into several words
        if (onlyAlphaNumericsAndSpaces.split(" ").length > 1) {
            matches.add("* " + onlyAlphaNumericsAndSpaces.replaceAll(" ", "* ") + " *");
        }
        matches.add("*# " + normalized);
        matches.add("* " + normalized);
        return matches;
    }

    public EnglishSpec getDefaultIndex() {
        return EnglishConstants.englishSpec;
    }

    @Override
    public SubjectUriBuilder getStorage() {
        return getDefaultIndex();
    }

    @Override
    public boolean isSupported(String query) {
        return false;
    }

    // TODO: implement
    @Override
    public SyllablePlayer readEntry(EntryKey entryKey) {
        return getEntryDetails((EnglishQuery) entryKey);
    }

    public SyllablePlayer getEntryDetails(EnglishQuery query) {
        return null;
    }

    @Override
    public String formatWord(Entry entry) {
        String headword = ((EnglishQuery) entry.getKey()).getPrimaryKey();
        // Blank headwords give null rather than an empty string.
        return StringUtils.isBlank(headword) ? null
                : headword.trim();
    }

    @Override
    public ActivityCallback getLoader() {
        return null;
    }

    /**
     * @return The subject's renderer
     */
    @Override
    public EntryRenderer getRenderer(Entry entry) {
        // Chained entries use their own dictionary's renderer; all others use this subject's
        // renderer.
        return entry instanceof ChainedEntry ? ((ChainedEntry) entry).getDictionary().getRenderer() :
                renderer;
    }

    @Override
    public ItemSetProvider getExternalLinks() {
        return createLinkProvider();
    }

    @Override
    public boolean applyCommand(Query query, EntryAppendable entries) {
        return true;
    }

    @Override
    public Entry parseWord(String... kvps) {
        // No items, or a blank first item, gives null; otherwise the entry gets its key from
        // createListKey and no definition.
        if (kvps.length == 0 || StringUtils.isBlank(kvps[0])) return null;
        return new EnglishEntryImpl(createListKey(kvps), null, this);
    }
}
