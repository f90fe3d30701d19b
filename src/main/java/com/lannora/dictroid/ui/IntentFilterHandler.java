/*
 * Finds a browse target by running a query filter through the facade's settings and presenter.
 * When the query loads but matches nothing and the filter is a TypedLookup, it tries parsing the
 * lookup keys as one word of that subject. If that also fails, it opens the word screen with the
 * first non-blank key. A null return means there is nothing to browse.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.util.Log;

import com.lannora.dictroid.entry.Entry;
import com.lannora.dictroid.framework.AppFacade;
import com.lannora.dictroid.query.QueryException;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.query.TypedLookup;
import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.results.SingleEntryResultSource;
import com.lannora.dictroid.queryplan.QueryProvider;
import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.dictroid.util.SubjectUriBuilder;

/** Browse helper whose target is the result of a query filter. */
class IntentFilterHandler extends AbstractBrowseHandler {

    private final SubjectQuery filter;
    private final Activity activity;

    IntentFilterHandler(SubjectQuery filter, Activity activity) {
        this.filter = filter;
        this.activity = activity;
    }

    @Override
    public ResultSource getTarget(AppFacade facade) {
        QueryProvider queryProvider = facade.getSettings().prepareQuery(filter);
        // A null query plan is an error, not an empty result; BrowseCallback turns the thrown
        // QueryException into a context failure.
        if (queryProvider == null)
            throw new QueryException("Could not get results (null query plan)",
                    filter);
        ResultSource target = facade.createPresenter(queryProvider);
        // A source that fails to load yields null, which skips the log and ends on the no-matches
        // path.
        if (!target.load(null)) target = null;
        else {
            if (target.getCount() == 0) {
                // The empty source is aborted before a replacement is looked for.
                target.abort();
                // no matches: try to parse the lookup keys as a single word
                if (!(filter instanceof TypedLookup)) return null;
                TypedLookup typedLookup = (TypedLookup) filter;
                AbstractSubject dict = facade.getSubjectDictionary(
                        typedLookup.subjectCode());
                if (dict == null) return null;
                else {
                    Entry entry = dict.parseWord(typedLookup.keys);
                    if (entry == null) {
                        String bestKey = null;
                        // Picks the first non-blank key: for keys "", " ", "ma" it is "ma". If
                        // every key is blank, nothing is launched.
                        for (String key : typedLookup.keys) {
                            if (StringUtils.isBlank(key)) continue;
                            bestKey = key;
                            break;
                        }
                        if (bestKey != null) {
                            typedLookup.subjectCode().getSubject().startWordActivity(activity, null,
                                    bestKey);
                        }
                        return null;
                    }
                    target = new SingleEntryResultSource(entry);
                }
            }
            Log.i(TAG, "handleIntent: Found " + target.getCount()
                    + " entries for filter: " + filter);
        }
        return target;
    }

    @Override
    public int getKind() {
        return 0;
    }

    @Override
    public boolean isSingle() {
        return true;
    }

}
