package com.lannora.dictroid.plugin.zhs;

import static org.junit.Assert.assertTrue;

import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.framework.AppFacade;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.framework.ReadyCallback;
import com.lannora.dictroid.framework.ServiceBinder;
import com.lannora.dictroid.framework.SessionCallbacks;
import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.query.TextQuery;
import com.lannora.dictroid.results.LoadController;
import com.lannora.dictroid.results.LoadState;
import com.lannora.dictroid.results.ProgressiveResults;
import com.lannora.dictroid.results.ResultSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * For the dictionary tests: binds the app's session service as its screens do, and runs a query
 * the way the app's query runner does (plan from the dictionary manager, source from the session,
 * loaded to the end).
 */
public final class Sessions {

    private Sessions() {
    }

    /** Callbacks that keep the session once it is alive and fail on a request for an activity. */
    public static SessionCallbacks keepAlive(final AtomicReference<AppFacade> alive) {
        return new SessionCallbacks() {
            @Override
            public void onAlive(AppFacade session, ReadyCallback onComplete) {
                alive.set(session);
            }

            @Override
            public void onRequest(CharSequence request) {
                throw new AssertionError("session asks for an activity: " + request);
            }
        };
    }

    public static AppSessionService bind(AndroidHost host) {
        AtomicReference<AppFacade> alive = new AtomicReference<>();
        ServiceBinder.bindService2(keepAlive(alive), host.app());
        assertTrue("session alive", host.runUntil(() -> alive.get() != null, 30000));
        return (AppSessionService) alive.get();
    }

    public static List<Entry> run(AppSessionService session, SubjectQuery query) {
        ResultSource results = new ProgressiveResults(
                session.createPresenter(session.getSettings().prepareQuery(query)));
        results.load(new LoadController(new Object()) {
            @Override
            public LoadState getState() {
                return LoadState.DEFAULT;
            }
        });
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < results.getCount2(); i++) entries.add(results.getEntry(i));
        return entries;
    }

    /** The ids of the entries a typed search lists, in order. */
    public static List<Long> ids(AppSessionService session, String typed) {
        return ids(session, new TextQuery(session.lookupString(typed)));
    }

    public static List<Long> ids(AppSessionService session, SubjectQuery query) {
        List<Long> ids = new ArrayList<>();
        for (Entry entry : run(session, query)) ids.add(((ChainedEntry) entry).getId());
        return ids;
    }
}
