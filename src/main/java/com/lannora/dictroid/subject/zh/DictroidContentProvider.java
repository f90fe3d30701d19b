/*
 * Answers content queries for Chinese entries: search suggestions, single entries from a parsed
 * URI, and plain text lookups under a separate authority. Each path builds a query and hands it to
 * loadResults. loadResults binds to the app session on first use, then starts a result presenter
 * and waits briefly for it to load. toCursor turns the presenter's entries into rows of id, word
 * with pinyin, headline and intent data, then aborts the presenter. Display settings for those
 * rows are read once in onCreate, and ProviderCallback fills the session fields from another
 * thread under sessionLock.
 */
package com.lannora.dictroid.subject.zh;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.lannora.dictroid.audio.HanziCharType;
import com.lannora.dictroid.audio.HanziPrefs;
import com.lannora.dictroid.audio.HanziUtil;
import com.lannora.dictroid.audio.Languages;
import com.lannora.dictroid.audio.PhoneticSystem;
import com.lannora.dictroid.audio.PhoneticSystemPrefs;
import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.entry.EntryRenderer;
import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.framework.AppFacade;
import com.lannora.dictroid.framework.ReadyCallback;
import com.lannora.dictroid.framework.ServiceBinder;
import com.lannora.dictroid.framework.SessionCallbacks;
import com.lannora.dictroid.queryplan.QueryProvider;
import com.lannora.dictroid.manager.ContainerRuntimeException;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.manager.DictUtils;
import com.lannora.dictroid.query.MatchType;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.query.TextQuery;
import com.lannora.dictroid.query.TypedLookup;
import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.subject.SubjectHelper;
import com.lannora.dictroid.subject.zh.model.ChineseEntryHolder;
import com.lannora.dictroid.subject.zh.model.ChineseTerm;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SubjectUriBuilder;
import com.lannora.dictroid.util.UriParser;
import com.lannora.hanping.app.R;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Content provider serving search suggestions and lookups of chinese entries.
 */
public class DictroidContentProvider extends ContentProvider {
    private static final String TAG = "DictroidContentProvider";

    /**
     * Column order shared by every row built here: row id, word with pinyin, headline or hint, and
     * intent data.
     */
    private static final String[] COLUMNS = new String[]{
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };

    /**
     * This field and phoneticSystem are read from preferences only in onCreate, so later
     * preference changes are not picked up here.
     */
    private HanziCharType charType;

    /**
     * Phonetic system used to format the pinyin in each row.
     */
    private PhoneticSystem phoneticSystem;

    /**
     * Maps suggestion URIs to code 0 and single-entry lookups to code 1; it is built in onCreate,
     * and both query and getType depend on it.
     */
    private UriMatcher uriMatcher;

    /**
     * Guards appFacade and subjectSession. The binding thread waits on it and
     * ProviderCallback notifies it.
     */
    final Object sessionLock = new Object();

    /**
     * Null until ProviderCallback.onAlive sets it; loadResults binds to the session while it is
     * null.
     */
    AppFacade appFacade;

    /**
     * Set together with appFacade under sessionLock.
     */
    ReadyCallback subjectSession;

    @Override
    public boolean onCreate() {
        // Any failure while building the matcher or reading preferences is reported and makes
        // onCreate return false.
        try {
            uriMatcher = buildUriMatcher(getContext());
            EmberPreferences prefs = AppController.getInstance(getContext()).prefs;
            this.charType = HanziPrefs.get(prefs).getCharType();
            this.phoneticSystem = PhoneticSystemPrefs.getInstance(prefs).getPhoneticSystem();
            return true;
        } catch (Exception e) {
            ErrorReporter.logErrorWithDetails("providerOnCreateError", e, null, getContext());
            return false;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = null;

        // This authority skips the selection, argument and sort checks and the URI matcher;
        // queryProvider reads its path directly.
        if ("com.lannora.dictroid.provider.zh.dictionaryprovider.pro".equals(uri.getAuthority())) {
            cursor = queryProvider(uri);
        } else {
            if (!TextUtils.isEmpty(selection)) {
                throw new IllegalArgumentException("selection not allowed for " + uri);
            }
            if (selectionArgs != null && selectionArgs.length != 0) {
                throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
            }
            if (!TextUtils.isEmpty(sortOrder)) {
                throw new IllegalArgumentException("sortOrder not allowed for " + uri);
            }

            switch (uriMatcher.match(uri)) {
                case 0:
                    // The bare suggestion path carries no query text, so the cursor stays null.
                    if (uri.getPathSegments().size() > 1) {
                        try {
                            // Respond to search/suggest requests
                            String query = uri.getLastPathSegment()
                                    .toLowerCase();
                            cursor = querySuggestions(query, projection,
                                    getContext());
                        } catch (Throwable t) {
                            // A container failure is unwrapped so that its cause is reported along
                            // with the dictionary spec. Runtime exceptions are rethrown as they
                            // are; other throwables are wrapped in IllegalStateException.
                            ContainerRuntimeException cre = t instanceof ContainerRuntimeException ? (ContainerRuntimeException) t : null;
                            DictContainer container = cre == null ? null : cre.container;
                            t = cre == null ? t : cre.getCause();
                            ErrorReporter.logErrorAndReport("contentProviderQueryError", t,
                                    container != null ?
                                            Collections.singletonMap("dict", String.valueOf(container.getSpec())) : null,
                                    getContext());
                            if (t instanceof RuntimeException) {
                                throw (RuntimeException) t;
                            } else {
                                throw new IllegalStateException(t);
                            }
                        }
                    }
                    break;
                case 1:
                    // Respond to single item requests
                    cursor = queryUri(uri);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }
        }

        return cursor;
    }

    private Cursor queryProvider(Uri uri) {
        List<String> segments = uri.getPathSegments();
        Cursor cursor = null;
        // The text is the second path segment; with fewer than two segments there is nothing to
        // look up, so the result is null.
        if (segments.size() < 2) return null;
        String query = segments.get(1);

        // Runs a text query over the Chinese language and subject; toCursor gives null when
        // nothing was loaded.
        cursor = toCursor(loadResults(new TextQuery(query, Languages.CHINESE, Language.ZH)));

        return cursor;
    }


    /**
     * Uses the package name as the authority. Suggestion URIs match with or without a trailing
     * query segment, and one segment after "dictroidquery" matches code 1.
     */
    private UriMatcher buildUriMatcher(Context context) {
        String packageName = context.getPackageName();
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // to get suggestions...
        matcher.addURI(packageName, SearchManager.SUGGEST_URI_PATH_QUERY,
                0);
        matcher.addURI(packageName,
                SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 0);
        // to handle the suggestion click...
        matcher.addURI(packageName, "dictroidquery/*", 1);
        return matcher;
    }

    private Cursor querySuggestions(String query, String[] projection, Context context) {
        // Null or blank text gives a null cursor before any lookup starts.
        if (query == null || "".equals(query.trim())) {
            return null;
        }
        ResultSource presenter = loadResults(new TypedLookup(Language.ZH, MatchType.DEFAULT, null, query.trim()));
        if (presenter != null) {
            try {
                int resultCount = presenter.getCount();
                // With no results, an empty cursor is returned, plus one hint row when the text
                // has no Chinese characters and is shorter than three characters. Example: "ni"
                // gets a hint row showing "ni...", while "nih" gets an empty cursor.
                if (resultCount == 0) {
                    MatrixCursor matrixCursor = new MatrixCursor(COLUMNS);
                    if (!HanziUtil.containsHanzi(query)
                            && query.length() < 3) {
                        matrixCursor.addRow(new Object[]{0,
                                context.getString(R.string.type_some_more),
                                query + "...", null});
                    }
                    return matrixCursor;
                } else {
                    return toCursor(presenter);
                }
            } finally {
                // The presenter is aborted on every way out of this block, including exceptions.
                presenter.abort();
            }
        }
        return null;
    }

    /**
     * @param presenter presenter to clean up and translate to the result cursor
     * @return cursor of results, each as an id, word and pinyin, headline and intent data
     */
    private MatrixCursor toCursor(ResultSource presenter) {
        if (presenter == null) return null;
        try {
            MatrixCursor matrixCursor = new MatrixCursor(COLUMNS);
            // The row index doubles as the row id, starting at 0.
            for (int ctr = 0; ctr < presenter.getCount();
                 ctr++) {
                Entry entry = presenter.getEntry(ctr);
                // A single non-Chinese entry discards the whole cursor and returns null. The
                // "not in dictionary" composite is Chinese too and gets a row without intent data.
                if (!(entry instanceof ChineseEntryHolder)) return null;
                ChineseEntryHolder chinese = (ChineseEntryHolder) entry;
                ChineseTerm key = (ChineseTerm) chinese.getKey();

                EntryRenderer entryFormat = SubjectHelper.resolveEntry(chinese);

                // The word and pinyin follow the character type and phonetic system read in
                // onCreate.
                String word = key.format(charType, false);
                String pinyin = key.formatPinyin(phoneticSystem);

                String wordAndPinyin = word + " " + pinyin;

                // Only chained entries carry intent data, built from the result URI with the entry
                // id appended; other entries get null in that column.
                Uri intentData = entry instanceof ChainedEntry ? SubjectUriBuilder.appendId(
                        DictUtils.getUriFromResult(entry), ((ChainedEntry) entry).getId()) : null;

                matrixCursor.addRow(new Object[]{ctr, wordAndPinyin,
                        entryFormat.getHeadline(chinese), intentData == null ? null : intentData.toString()});
            }

            return matrixCursor;
        } finally {
            // Aborts the presenter whether the cursor is built, discarded or abandoned by an
            // exception.
            presenter.abort();
        }
    }

    @Override
    public String getType(Uri uri) {
        String type;
        // Uses the same codes as query; unmatched URIs throw.
        switch (uriMatcher.match(uri)) {
            case 0:
                type = SearchManager.SUGGEST_MIME_TYPE;
                break;
            case 1:
                // all search results will be in same format
                type = "vnd.android.cursor.dir/vnd.lannora.dictroid.zh";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return type;
    }

    /**
     * Writes are not supported: insert, delete and update all throw UnsupportedOperationException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Binds to the app service on first use, then starts a presenter for the key. Returns null if
     * the key, provider or presenter is missing, or if loading fails.
     */
    private ResultSource loadResults(SubjectQuery key) {
        ResultSource query = null;
        if (key == null) return null;

        // if we aren't yet bound to the service, bind
        if (appFacade == null) {
            // Checked again while holding this, so only one thread binds; other threads block here
            // until it is done and then find appFacade set or fail below.
            synchronized (this) {
                if (appFacade == null) {
                    // listen for an exception
                    CharSequence[] ref = new CharSequence[1];
                    SessionCallbacks listener = new ProviderCallback(this, ref);
                    // bind to the application service
                    ServiceBinder.bindSession(listener,
                            AppUtils.getSafeApplicationContext(getContext()));

                    // wait for exception or successful binding
                    synchronized (sessionLock) {
                        // Checked again under sessionLock because onAlive may already have run
                        // during bindSession. onAlive sets the field under the same lock, so in
                        // that case the wait is skipped instead of lasting the full ten seconds. A
                        // timeout or an interrupt also ends the wait.
                        if (appFacade == null) {
                            try {
                                Log.i(TAG, "Waiting for subject...");
                                sessionLock.wait(10000);
                                Log.i(TAG,
                                        "...finished waiting for app session");
                            } catch (InterruptedException e) {
                                // continue
                            }
                        }

                        CharSequence errorCause = ref[0];
                        // A reported request is raised as a RuntimeException carrying its text.
                        if (errorCause != null)
                            throw new RuntimeException(errorCause.toString());
                    }
                }
            }
        }

        // Reached after a timeout or interrupt without binding, so callers get an exception
        // instead of a null facade.
        if (appFacade == null) {
            throw new IllegalStateException("Unable to create target lang context");
        }

        QueryProvider provider = appFacade.getSettings().prepareQuery(key);
        // The settings can decline the key, which gives null without creating a presenter.
        if (provider == null) return null;
        query = appFacade.createPresenter(provider);

        if (query == null) return null;

        // A two-second deadline, handed to the listener together with the presenter and a shared
        // flag.
        long resultWaitTimeMillis = 2000;
        long stopTime = System.currentTimeMillis() + resultWaitTimeMillis;
        AtomicBoolean keepWaiting = new AtomicBoolean(true);
        PrematureFinishTask resultListener = new PrematureFinishTask(this, keepWaiting,
                stopTime, query);
        try {
            // If the load does not finish and the query is not paused, or if loading throws, the
            // query is aborted and null is returned.
            if (!query.load(resultListener) && !query.isPaused()) {
                query.abort();
                query = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "stream run exception: " + e.getMessage(), e);
            query.abort();
            query = null;
        }
        // A non-null presenter has loaded or is still paused; the caller owns it and must abort
        // it, as toCursor and querySuggestions do.
        return query;
    }

    private Cursor queryUri(Uri uri) {
        // An unparsable URI gives a null key, so no lookup runs and the cursor is null.
        ResultSource result = loadResultsForUri(uri);
        return toCursor(result);
    }

    private ResultSource loadResultsForUri(Uri uri) {
        SubjectQuery parsedKey = UriParser.parseUri(uri);
        return parsedKey == null ? null : loadResults(parsedKey);
    }
}
