/*
 * Base class for a per-language subject. It keeps the set of dictionary containers whose subject
 * is this instance and sends queries out to them. refresh rebuilds that set from the session's
 * dictionary list, and the query methods read either the set directly or a copy sorted by the
 * dictionary comparator, so refresh must have run for them to see any container. The starred
 * database and user list loader are created on first access, while the font manager is fetched
 * once in the constructor. release closes the starred database if it exists and every container,
 * then empties the set; subclasses supply rendering, parsing, search and playback.
 */
package com.lannora.dictroid.subject;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.lannora.dictroid.audio.MatchMode;
import com.lannora.dictroid.audio.Query;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.entry.EntryKey;
import com.lannora.dictroid.entry.EntryRenderer;
import com.lannora.dictroid.framework.ActivityCallback;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.framework.CustomFontManager;
import com.lannora.dictroid.framework.ItemSetProvider;
import com.lannora.dictroid.framework.StarredDatabase;
import com.lannora.dictroid.framework.UserListLoader;
import com.lannora.dictroid.manager.ContainerRuntimeException;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.manager.DictionaryManager;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.query.TextQuery;
import com.lannora.dictroid.results.EntryAppendable;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.LinkStyler;
import com.lannora.dictroid.util.PlaySyllableException;
import com.lannora.dictroid.util.SqliteDbUtils;
import com.lannora.dictroid.util.SubjectUriBuilder;
import com.lannora.dictroid.util.SyllablePlayer;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Supertype for subjects.
 */
public abstract class AbstractSubject {

    private final Language dictionaryRef;

    protected final AppSessionService session;

    /**
     * the dictionary containers that belong to this subject
     */
    protected Set activeBindings = new HashSet<>();

    private final CustomFontManager configStore;

    /**
     * Orders the copies made by getSortedBindings; fetched once per instance.
     */
    private final Comparator comparator = DictionaryManager.getDictComparator();

    private StarredDatabase manager;

    private UserListLoader settings;

    protected AbstractSubject(Language dictionaryRef, AppSessionService appService) {
        this.dictionaryRef = dictionaryRef;
        this.session = appService;
        this.configStore = CustomFontManager.getInstance(this.dictionaryRef, session.getAppConfig().prefs);
    }

    public AppSessionService getSession() {
        return session;
    }

    public Context getContext() {
        return session.getAppConfig().appContext;
    }

    public Language getSubjectCode() {
        return dictionaryRef;
    }

    /**
     * Created on the first call and reused afterwards; release closes it only if it was created.
     */
    public StarredDatabase getManager() {
        if (manager == null)
            manager = new StarredDatabase(dictionaryRef,
                    session.getAppConfig().prefs);
        return manager;
    }

    public UserListLoader getSettings() {
        if (settings == null)
            settings = new UserListLoader(dictionaryRef);
        return settings;
    }

    public LinkStyler getConfigStore() {
        return configStore;
    }

    /** rebuilds the container list */
    public void refresh() {
        // Cleared first so containers whose subject changed do not remain; membership is an
        // identity (==) test against this instance.
        activeBindings.clear();
        for (DictContainer binding : (Collection<DictContainer>) session.getSettings().getDicts()) {
            if (binding.getSubject() == this)
                activeBindings.add(binding);
        }
    }

    public SortedSet getSortedBindings() {
        // A new TreeSet is built on each call, so callers can change it without touching
        // activeBindings; containers the comparator treats as equal collapse into one.
        SortedSet result = new TreeSet<>(comparator);
        result.addAll(activeBindings);
        return result;
    }

    /**
     * Closes the manager and all active containers.
     */
    public void release() {
        if (manager != null)
            manager.close();
        for (DictContainer container : (Set<DictContainer>) activeBindings) {
            container.close();
        }
        // Emptied after closing, so the query methods see no containers until refresh runs again.
        activeBindings.clear();
    }

    /**
     * 
     * @return <code>false</code> as soon as a container's filter returns
     *         <code>false</code>, otherwise <code>true</code>.
     */
    public boolean processAll(Query query, MatchMode match, boolean useStrict,
            EntryAppendable callback) {
        SortedSet readers = this.getSortedBindings();
        if (readers.isEmpty())
            return true;
        com.lannora.dictroid.audio.Language lang = query.lang;
        // Containers are visited in comparator order; any whose spec items for useStrict lack the
        // query language are skipped.
        for (DictContainer container : ((SortedSet<DictContainer>) readers)) {
            if (query == null)
                continue;
            Set supportedLangs = container.getSpec().getItems(useStrict);
            if (!supportedLangs.contains(lang))
                continue;
            try {
                // A false from any container's filter stops the scan at once and is returned to
                // the caller.
                if (!container.applyFilter(query, match, callback))
                    return false;
            } catch (SQLiteException e) {
                // a corrupt database is reported together with its container
                if (SqliteDbUtils.isCorruptionError(e))
                    throw new ContainerRuntimeException(container, e);
                // Other SQLite errors are rethrown unchanged.
                throw e;
            }
        }
        return true;
    }

    public abstract boolean isSupported(String subjectCode);

    /**
     * Render the given entry.
     */
    public abstract EntryRenderer getRenderer(Entry resolved);

    public abstract Entry parseWord(String... args);

    public abstract String formatWord(Entry word);

    public abstract List listMatches(Entry resolvedWord);

    public abstract EntryKey search(String... args);

    public abstract SyllablePlayer readEntry(EntryKey result)
            throws PlaySyllableException;

    public abstract boolean applyCommand(Query command,
            EntryAppendable callback);

    public abstract SubjectUriBuilder getStorage();

    public abstract ItemSetProvider getExternalLinks();

    public abstract ActivityCallback getLoader();

    public boolean handlesQuery(SubjectQuery query) {
        // a query bound to another dictionary is never handled here
        Language subjectCode = query.subjectCode();
        if (subjectCode != null && subjectCode != dictionaryRef)
            return false;
        // True as soon as any active container's spec supports the query; false when there are no
        // active containers.
        for (DictContainer container : (Set<DictContainer>) activeBindings) {
            if (container.getSpec().supports(query))
                return true;
        }
        return false;
    }

    public Set collectMatches(TextQuery query) {
        // LinkedHashSet drops matches repeated across containers while keeping the first-seen
        // order, with containers taken in the unsorted set's iteration order.
        Set results = new LinkedHashSet<>();
        for (DictContainer container : (Collection<DictContainer>) activeBindings) {
            Collection matches = container.search(query.queryStr);
            for (com.lannora.dictroid.audio.Language match : ((Collection<com.lannora.dictroid.audio.Language>) matches)) {
                // A non-null filter keeps only matches equal to it; a null filter keeps every
                // match.
                if (query.filter != null && !query.filter.equals(match))
                    continue;
                results.add(match);
            }
        }
        return results;
    }
}
