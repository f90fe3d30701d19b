package com.lannora.dictroid.plugin.zhs;

import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.query.TextQuery;
import com.lannora.dictroid.results.LoadController;
import com.lannora.dictroid.results.LoadState;
import com.lannora.dictroid.results.ProgressiveResults;
import com.lannora.dictroid.results.ResultSource;

import java.util.ArrayList;
import java.util.List;

/**
 * For the dictionary tests: runs a query on a bound session the way the app's query runner does
 * (plan from the dictionary manager, source from the session, loaded to the end).
 */
public final class Sessions {

    private Sessions() {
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
        for (int i = 0; i < results.getCount(); i++) entries.add(results.getEntry(i));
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
