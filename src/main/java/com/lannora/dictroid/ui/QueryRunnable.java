/*
 * Runnable holding one SubjectQuery; running it sets that query as current on the activity's
 * searchContext, so the change can be posted to run later.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.query.SubjectQuery;

class QueryRunnable implements Runnable {

    final SearchActivity activity;

    private final SubjectQuery query;

    QueryRunnable(SearchActivity activity, SubjectQuery query) {
        this.activity = activity;
        this.query = query;
    }

    @Override
    public void run() {
        this.activity.searchContext.setCurrentQuery(query);
    }

}
