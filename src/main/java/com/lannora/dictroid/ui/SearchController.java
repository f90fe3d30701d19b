/*
 * Connects the search screen to the app session. As a QueryListener, it builds and shows results
 * for each query and reports failures; as a StatusListener, it attaches itself to the activity
 * once the session is alive and the built-in dictionary file exists. It is passed to its
 * QueryRunner adapterHost as the listener. runStartup binds the session service with a
 * SessionConnectListener, and destroy runs its teardown at most once. Static flags limit the
 * environment report and the first-query report to one each per process.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.util.Log;

import com.lannora.dictroid.manager.BuiltInDict;
import com.lannora.dictroid.manager.ContainerRuntimeException;
import com.lannora.dictroid.manager.DictContainer;
import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.framework.AppFacade;
import com.lannora.dictroid.framework.AppInfo;
import com.lannora.dictroid.framework.QueryListener;
import com.lannora.dictroid.framework.QueryRunner;
import com.lannora.dictroid.framework.QuerySession;
import com.lannora.dictroid.framework.ReadyCallback;
import com.lannora.dictroid.framework.ServiceBinder;
import com.lannora.dictroid.framework.SessionState;
import com.lannora.dictroid.framework.StatusListener;
import com.lannora.dictroid.audio.Language;
import com.lannora.dictroid.queryplan.QueryProvider;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.render.ResultsAdapter;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.EmberPreferences;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.UpdateState;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchController implements QueryListener, StatusListener {

    private static final String TAG = SearchController.class.getSimpleName();

    /**
     * Static, so the envSuccess/envFail analytics is considered at most once per process, across
     * all controller instances.
     */
    private static boolean envReported = false;

    /**
     * Static and shared by shouldStart and onQueryFailed: whichever runs first in the process
     * consumes the first-query report.
     */
    private static boolean firstQueryReported = false;

    /**
     * Set once the session is alive and the dictionary file exists; onStatusChanged reads and sets
     * it while synchronized on it.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Lets destroy run its teardown only once, and makes later status changes be ignored.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * Cached display title
     */
    private CharSequence statusText = null;

    final SearchActivity activity;

    private final AppFacade sessionManager;

    private final ReadyCallback lifecycle;

    private final AppController appCore;

    /**
     * Runs submitted queries; it is constructed with this controller as its listener, along with
     * the activity and the session manager.
     */
    final QueryRunner adapterHost;

    public final EmberPreferences prefs;

    SearchController(SearchActivity activity, AppFacade sessionManager, ReadyCallback lifecycle) {
        this.activity = activity;
        this.sessionManager = sessionManager;
        this.lifecycle = lifecycle;
        this.appCore = AppController.getInstanceWithListener(activity);
        this.adapterHost = new QueryRunner(this, activity, sessionManager);
        this.prefs = this.appCore.prefs;
    }

    public Collection getSubjects() {
        return sessionManager.getSubjects();
    }

    public void handleLowMemory() {
        ErrorReporter.logEventWithContext("lowMemory", null, activity);
        sessionManager.onLowMemory();
    }

    /**
     * The check and set happen inside one synchronized block, so only the first caller goes on to
     * submit a null query, complete the lifecycle callback and reset analytics.
     */
    public void destroy() {
        synchronized (destroyed) {
            if (destroyed.get()) {
                Log.d(TAG, "Already destroyed");
                return;
            }
            destroyed.set(true);
        }
        adapterHost.submit(null);
        lifecycle.onComplete();
        AppController.resetAnalytics(activity);
    }

    public StartupDialogs createSearchLoader(DialogHelper dialogHelper) {
        return new StartupDialogs(appCore, dialogHelper);
    }

    public boolean hasEntry(String text) {
        return sessionManager.getCurrentSubject().isSupported(text);
    }

    public void applyMode(int mode) {
        sessionManager.startActivityFor(activity, mode);
    }

    public void setCurrentQuery(SubjectQuery currentQuery) {
        adapterHost.submit(currentQuery);
    }

    public SubjectQuery getCurrentQuery() {
        return adapterHost.getQuery();
    }

    public QueryRunner getAdapterHost() {
        return adapterHost;
    }

    public boolean isPro() {
        return appCore.isPro();
    }

    public AppFacade getSessionManager() {
        return sessionManager;
    }

    /**
     * Computed once and cached in statusText, so later changes to the settings' entries do not
     * alter it. Example: two languages give their lower names joined as "a, b", and no entries
     * give "Search text".
     */
    public CharSequence getDisplayTitle() {
        final CharSequence statusText;
        if (this.statusText != null) {
            statusText = this.statusText;
        } else {
            final LinkedHashSet<Language> picks =
                    sessionManager.getSettings().collectEntries(false);
            if (!picks.isEmpty()) {
                final StringBuilder stringBuilder = new StringBuilder();
                for (Language pick : picks) {
                    // The separator goes only between names, so a single language yields just its
                    // name.
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(", ");
                    }
                    stringBuilder.append(pick.getLowerName());
                }
                this.statusText = stringBuilder.toString();
            } else {
                this.statusText = "Search text";
            }
            statusText = this.statusText;
        }
        return statusText;
    }

    public String lookupWord(String queryKey) {
        return sessionManager.lookupString(queryKey);
    }

    /**
     * Logs envSuccess or envFail at most once per process, and only when the current version code
     * differs from the stored latestQuerySuccessVersionCode. The stored code defaults to -1, so a
     * first run always differs. The stored code is updated whichever outcome is logged, so each
     * version is reported once.
     */
    private void recordEnvironment(boolean works) {
        if (!envReported) {
            envReported = true;
            try {
                int latestSucVerCode = prefs.getInt(
                        "latestQuerySuccessVersionCode",
                        -1);
                int curVerCode = AppInfo.getVersionCode(activity);
                if (curVerCode != latestSucVerCode) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(
                            "latestQuerySuccessVersionCode",
                            curVerCode);
                    editor.commit();
                    appCore.logAnalytics(works ? "envSuccess"
                            : "envFail");
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Exception while handling analytics for first search",
                        e);
                ErrorReporter.logError("firstSearchReportingError", e, activity);
            }
        }
    }

    @Override
    public boolean shouldStart(SubjectQuery query,
                               QueryProvider provider,
                               ResultSource resultSource) {
        if (!firstQueryReported) {
            firstQueryReported = true;
            // The first-ever success event is sent only while the install state is JUST_INSTALLED,
            // but the flag is consumed either way.
            if (appCore.prefs.getInstallState() == UpdateState.JUST_INSTALLED) {
                ErrorReporter.logEvent("firstEverRunQuerySuccess",
                        Collections.singletonMap("query", String.valueOf(query)));
            }
        }

        // A null adapter aborts with NullPointerException before any session is created or shown.
        final ResultsAdapter streamAdapter =
                this.sessionManager.createSearchPresenter(
                        query,
                        resultSource,
                        adapterHost,
                        activity);
        if (streamAdapter == null) {
            throw new NullPointerException("streamAdapter null");
        }
        // The observer is registered before the session reaches the activity, so adapter changes
        // after showNewResults are seen by AdapterChangeObserver.
        final QuerySession results = new QuerySession(query, provider, streamAdapter);
        final DataSetObserver observer =
                new AdapterChangeObserver(this, query, results, streamAdapter);
        streamAdapter.registerDataSetObserver(observer);
        activity.showNewResults(results);
        // Environment success is recorded only when a ResultSource was supplied.
        if (resultSource != null) {
            recordEnvironment(true);
        }

        // shouldStart always answers true here.
        return true;
    }

    /**
     * Unwraps a ContainerRuntimeException into its DictContainer and, for logging, its cause when
     * that cause is an Exception; otherwise the container is null and the original exception is
     * used. The method then logs, reports searchError, tells the activity through onQueryError and
     * records an environment failure.
     */
    @Override
    public void onQueryFailed(SubjectQuery query,
                              ResultSource resultSource,
                              Exception exception) {
        final DictContainer container;
        final Exception logException;
        if (exception instanceof ContainerRuntimeException) {
            final ContainerRuntimeException containerE =
                    (ContainerRuntimeException) exception;
            container = containerE.container;
            final Throwable cause = containerE.getCause();
            // Example: a ContainerRuntimeException caused by an IOException logs the IOException;
            // one whose cause is an Error or null logs itself.
            logException = cause instanceof Exception
                    ? (Exception) cause : exception;
        } else {
            container = null;
            logException = exception;
        }
        if (!firstQueryReported) {
            firstQueryReported = true;
            if (appCore.prefs.getInstallState() == UpdateState.JUST_INSTALLED) {
                final Map<String, String> dimensions =
                        new LinkedHashMap<String, String>();
                dimensions.put("query", String.valueOf(query));
                dimensions.put("dict", String.valueOf(container));
                dimensions.put("exception", logException.getMessage());
                ErrorReporter.logErrorAndReport("firstEverRunQueryFailure",
                        null, dimensions, appCore.appContext);
            }
        }
        Log.e(TAG, "Unexpected exception when reading results",
                logException);
        final Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("query", String.valueOf(query));
        dimensions.put("timestamp", String.valueOf(System.currentTimeMillis()));
        ErrorReporter.logError("searchError", logException,
                appCore.appContext);
        activity.onQueryError(query, container, logException);
        recordEnvironment(false);
    }

    /**
     * Binds using the context from AppUtils.getSafeApplicationContext rather than the activity
     * itself; the SessionConnectListener made for this activity receives the connection.
     */
    public static void runStartup(SearchActivity activity) {
        final Context applicationContext = AppUtils
                .getSafeApplicationContext(activity);
        ServiceBinder.bindServiceWithListener(
                new SessionConnectListener(activity), applicationContext);
    }

    /**
     * REQUEST_FOR_ACTIVITY asks the session manager to check the activity. ALIVE attaches this
     * controller once, but if the BuiltInDict.CCCEDICT data file is missing it requests an install
     * with a UriLoadListener and leaves initialized false, so a later ALIVE retries. TEAR_DOWN
     * finishes the activity, and other states are only logged.
     */
    @Override
    public void onStatusChanged(SessionState status, CharSequence message) {
        if (destroyed.get()) {
            Log.d(TAG, "Ignoring status change because already destroyed");
            return;
        }
        Log.d(TAG, "appSession status changed: " + status + "(" + message
                + ")");
        if (SessionState.REQUEST_FOR_ACTIVITY == status) {
            sessionManager.checkActivity(activity);
        } else if (SessionState.ALIVE == status) {
            // Synchronizing on initialized makes the check, the file test and the set one step, so
            // concurrent ALIVE notifications attach the controller at most once.
            synchronized (this.initialized) {
                if (!this.initialized.get()) {
                    if (!BuiltInDict.CCCEDICT.getDataFile().exists()) {
                        this.sessionManager.requestInstall(true, activity,
                                new UriLoadListener(this));
                    } else {
                        initialized.set(true);
                        activity.attachController(this);
                    }
                }
            }
        } else if (SessionState.TEAR_DOWN == status) {
            finishActivity();
        }
    }

    /**
     * Finishes the activity in both cases; this controller is also destroyed here only when
     * initialization never completed.
     */
    final void finishActivity() {
        if (this.initialized.get()) {
            activity.finish();
        } else {
            activity.finish();
            this.destroy();
        }
    }

}
