/*
 * Records searched terms, each mapped to a search URI string, in order from least to most recent,
 * and stores them as one CSV string preference. The constructor loads that string, falling back to
 * a legacy preferences file and then to a fixed set of sample searches. addEntry, remove and
 * loadEntry call notifyObservers, which marks the history dirty, and save writes only when it is
 * dirty. Keys are lower-cased query strings.
 */
package com.lannora.dictroid.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.lannora.dictroid.audio.HanziUtil;
import com.lannora.dictroid.audio.Languages;
import com.lannora.dictroid.query.TextQuery;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DataSetObserverRegistry;
import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.dictroid.util.SubjectUriBuilder;
import com.lannora.dictroid.util.UriParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of searched topics. A query that refines the current one
 * (the current key is a prefix of it) replaces it.
 */
public class SearchHistory extends DataSetObserverRegistry {

    private static final String TAG = SearchHistory.class.getSimpleName();

    private final LinkedHashMap entries;
    private final EmberPreferences prefs;
    private final Context context;
    /**
     * Key of the last recorded query, which addEntry uses to merge refinements; null when no query
     * is current.
     */
    private String currentKey;
    /**
     * Set by any change or by loaded data that needs rewriting; save does nothing while it is
     * false.
     */
    private boolean dirty;

    public SearchHistory(EmberPreferences prefs) {
        super();
        this.entries = AppUtils.newLruMap(100);
        this.currentKey = null;
        this.dirty = false;
        this.prefs = prefs;
        context = prefs.getContext();
        // Stored format: comma-separated items, each a URI-encoded term, then '|', then the search
        // URI.
        String csv = prefs.getString("historyCsv", null);

        // check for "legacy" preferences
        if (csv == null) {
            final SharedPreferences legacyPrefs = context.getSharedPreferences(
                    "history_" + Language.ZH, Context.MODE_PRIVATE);
            if (legacyPrefs != null) {
                csv = legacyPrefs.getString("historyCsv", null);
            }
            // Marked dirty so the legacy history is written into the current preferences on the
            // next save.
            if (csv != null) {
                Log.i(TAG, "Using legacy history pref");
                dirty = true;
            }
        }

        if (csv == null) {
            // add some default searches
            entries.put("谢谢您下载我们的软件", SubjectUriBuilder.buildSearchUri("谢谢您下载我们的软件", Languages.CHINESE, context).toString());
            entries.put("friend", SubjectUriBuilder.buildSearchUri("friend", Languages.ENGLISH, context).toString());
            entries.put("pengyou", SubjectUriBuilder.buildSearchUri("pengyou", Languages.DEFAULT_LANG, context).toString());
            entries.put("朋友", SubjectUriBuilder.buildSearchUri("朋友", Languages.CHINESE, context).toString());
            entries.put("hello", SubjectUriBuilder.buildSearchUri("hello", Languages.ENGLISH, context).toString());
        } else {
            if (HanziUtil.containsHanzi(csv)) {
                // mark dirty so the history is rewritten on the next save
                dirty = true;
            }
            // An item without '|' is dropped and the history is marked dirty so the next save
            // leaves it out; an item with a blank term is dropped without that. For example,
            // "ni%20hao|uri" becomes key "ni hao" with value "uri".
            for (String csvItem : csv.split(",")) {
                int pipeIx = csvItem.indexOf('|');
                if (pipeIx < 0) {
                    Log.e(TAG, "Malformed item: " + csvItem);
                    dirty = true;
                    continue;
                }
                final String termStr = csvItem.substring(0, pipeIx);
                if (StringUtils.isBlank(termStr)) continue;
                final String key = Uri.decode(termStr);
                entries.put(key, csvItem.substring(pipeIx + 1));
            }
        }
    }

    @Override
    public void notifyObservers() {
        // Every observable change marks the history dirty so that save knows to write it.
        this.dirty = true;
        super.notifyObservers();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * @return the keys in reverse order
     * (that is, most recent first)
     */
    public List getKeys() {
        final List result = new ArrayList(entries.keySet());
        Collections.reverse(result); // by default, they are in order of least recent to most recent
        return result;
    }

    /**
     * With current key "fri", the query "friend" removes "fri" and adds "friend". With current key
     * "friend", the query "fri" is ignored unless force is true, in which case "fri" becomes
     * current and is added.
     */
    public void addEntry(TextQuery query, boolean force) {
        if (query == null) {
            this.currentKey = null;
            return;
        }
        final String key = keyOf(query);
        // A blank query yields no key and leaves currentKey unchanged.
        if (key == null) return;

        if (currentKey != null) {
            if (key.startsWith(currentKey)) {
                // refinement of current search
                entries.remove(currentKey);
            } else if (!force && currentKey.startsWith(key)) {
                // less specific than the current key: the current key remains
                return;
            }
        }
        currentKey = key;
        // only add if not already the most recent entry
        if (!key.equals(lastKey())) {
            final String encoded = SubjectUriBuilder.buildSearchUri(query.queryStr, query.filter, context).toString();
            entries.put(key, encoded);
            notifyObservers();
        }
    }

    /**
     * Returns null for an unknown key; when the stored URI can't be parsed, the error is reported
     * and a plain TextQuery of the key is returned instead.
     */
    public TextQuery loadEntry(String key) {
        if (key == null) {
            return null;
        }

        final String first = firstKey();
        final String encoded = (String) entries.get(key);
        if (encoded == null) {
            return null;
        }

        try {
            final TextQuery query = UriParser.parseQuery(Uri.parse(encoded));
            // Observers are notified, and the history marked dirty, unless the key was the first
            // (least recent) key before the lookup.
            if (!key.equals(first)) {
                notifyObservers();
            }
            return query;
        } catch (Exception e) {
            Map details = Collections.singletonMap("queryUri", encoded);
            ErrorReporter.logErrorWithDetails("invalidHistoryUri", e, details, null);
            final TextQuery query = new TextQuery(key);
            return query;
        }
    }

    private String firstKey() {
        final LinkedList linkedList = new LinkedList(entries.keySet());
        return linkedList.isEmpty() ? null : (String) linkedList.getFirst();
    }

    private String lastKey() {
        final LinkedList linkedList = new LinkedList(entries.keySet());
        return linkedList.isEmpty() ? null : (String) linkedList.getLast();
    }

    public void remove(String key) {
        if (key == null) return;
        entries.remove(key);
        if (key.equals(currentKey)) currentKey = null;
        notifyObservers();
    }

    /**
     * currentKey is reset even when the history is already empty; a non-empty history is cleared
     * and saved straight away.
     */
    public void clear() {
        currentKey = null;
        if (entries.isEmpty()) return;
        entries.clear();
        notifyObservers();
        save();
    }

    /**
     * Terms are URI-encoded on write, which escapes any ',' or '|' left in them, while commas are
     * stripped from URIs because the URI part is written raw. An entry with a blank term is
     * skipped, and an empty URI is written as "term|".
     */
    public void save() {
        if (!dirty) return;
        final SharedPreferences.Editor editor = prefs.edit();
        final StringBuilder buffer = new StringBuilder();
        for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
            String termStr = (String) entry.getKey();
            String uriStr = (String) entry.getValue();
            if (StringUtils.isBlank(uriStr)) uriStr = "";
            // delimiter is '|'
            if (termStr.indexOf('|') >= 0) termStr = termStr.replaceAll(String.valueOf('|'), "");
            // delimiter is ','
            if (termStr.indexOf(",") >= 0) termStr = termStr.replaceAll(String.valueOf(","), "");

            if (StringUtils.isBlank(termStr)) {
                // skip entries without a term
                continue;
            }

            // delimiter is ','
            if (uriStr.indexOf(",") >= 0) uriStr = uriStr.replaceAll(String.valueOf(","), "");
            if (buffer.length() != 0) buffer.append(",");
            buffer.append(Uri.encode(termStr)).append('|');
            if (!StringUtils.isBlank(uriStr)) buffer.append(uriStr);
        }

        editor.putString("historyCsv", buffer.toString());
        try {
            editor.commit();
        } catch (OutOfMemoryError e) {
            Map details = Collections.singletonMap("csv", buffer.toString());
            ErrorReporter.logErrorWithDetails("historyPrefsCommitOOME", e, details, context);
        }
        dirty = false;
    }

    private static String keyOf(TextQuery query) {
        if (query == null) return null;
        final String queryStr = query.queryStr;
        if (queryStr.trim().length() == 0) return null;
        // Lower-casing makes keys ignore case, so "Friend" and "friend" share one entry.
        final String lowered = queryStr.toLowerCase();
        return StringUtils.trimLeadingWhitespace(lowered);
    }
}
