/*
 * Bundles a query with the provider chosen for it and the adapter that shows its results, and
 * answers what the UI may do next with that provider. Each capability check first tests the
 * provider's type and returns false for other kinds, while cycleLang throws if the provider isn't
 * a PlanQuery. advance is the method that changes the provider's cycling state.
 */
package com.lannora.dictroid.framework;

import com.lannora.dictroid.queryplan.CyclableQuery;
import com.lannora.dictroid.queryplan.CyclableQueryBase;
import com.lannora.dictroid.queryplan.PlanQuery;
import com.lannora.dictroid.queryplan.QueryProvider;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.results.SearchResultSource;
import com.lannora.dictroid.render.ResultsAdapter;

/**
 * Holds a query, the provider that handles it and its results.
 */
public class QuerySession {

    private static final String TAG = QuerySession.class.getSimpleName();

    private final SubjectQuery query;
    private final QueryProvider lang;
    private ResultsAdapter result;

    public QuerySession(SubjectQuery query, QueryProvider lang, ResultsAdapter result) {
        super();
        this.query = query;
        this.lang = lang;
        this.result = result;
    }

    /**
     * Looks up the SearchResultSource behind the adapter's results, so it needs an adapter to be
     * set.
     */
    public SearchResultSource getPlan() {
        return SearchResultSource.find(result.getResults());
    }

    public SubjectQuery getQuery() {
        return query;
    }

    public QueryProvider getLang() {
        return lang;
    }

    public synchronized boolean isEmpty() {
        // Also true when no adapter is set, not only when the adapter has zero rows.
        return result == null || result.getResults().getCount() == 0;
    }

    public boolean canToggle() {
        if (!(lang instanceof CyclableQueryBase)) {
            return false;
        }
        final CyclableQueryBase cyclable = (CyclableQueryBase) lang;
        return cyclable.isReady();
    }

    public boolean canCycleLang() {
        if (!(lang instanceof PlanQuery)) {
            return false;
        }
        final PlanQuery planQuery = (PlanQuery) lang;
        return planQuery.isDictCyclable();
    }

    public void cycleLang() {
        if (!(lang instanceof PlanQuery)) {
            throw new IllegalStateException("Tried to cycle lang but not lang-cyclable");
        }
        final PlanQuery planQuery = (PlanQuery) lang;
        planQuery.cycleDict();
    }

    public boolean canReset() {
        if (!(lang instanceof CyclableQuery)) {
            return false;
        }
        final CyclableQuery cyclable = (CyclableQuery) lang;
        return cyclable.isCyclable();
    }

    /**
     * @return true if a change was made to the lang
     */
    public boolean advance() {
        // Any CyclableQueryBase is marked not ready before the cyclable check, so it loses
        // readiness even when nothing is cycled and false is returned.
        if (!(lang instanceof CyclableQueryBase)) {
            return false;
        }
        ((CyclableQueryBase) lang).setNotReady();

        if (!(lang instanceof CyclableQuery)) {
            return false;
        }
        final CyclableQuery cyclable = (CyclableQuery) lang;
        if (!cyclable.isCyclable()) {
            return false;
        }
        cyclable.cycle();
        return true;
    }

    public ResultsAdapter getResult() {
        return result;
    }

    @Override
    public String toString() {
        // Unlike isEmpty, this needs a non-null adapter.
        return "session: " + query + " (" + result.getResults().getCount() + " entries)";
    }

}
