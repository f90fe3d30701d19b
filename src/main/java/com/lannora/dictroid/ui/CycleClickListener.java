/*
 * Click handler that advances the activity's current QuerySession and, when it moved, resubmits
 * that session's query and language through the SearchController's QueryRunner. Nothing happens
 * without a current session, when the session cannot reset, when the result subject or its subject
 * code is null, or when advance() returns false.
 */
package com.lannora.dictroid.ui;

import android.util.Log;
import android.view.View;

import com.lannora.dictroid.subject.AbstractSubject;

class CycleClickListener implements View.OnClickListener {

    final SearchActivity activity;

    private final SearchController searchController;

    CycleClickListener(SearchActivity activity, SearchController searchController) {
        this.activity = activity;
        this.searchController = searchController;
    }

    @Override
    public void onClick(View button) {
        final com.lannora.dictroid.framework.QuerySession searchSession =
                this.activity.currentResults;
        // Sessions that cannot cycle are ignored.
        if (searchSession != null && searchSession.canReset()) {
            final AbstractSubject subject = searchSession.getResult().getResults().getSubject();
            // Resubmits only if the source subject has a dictionary reference and advance()
            // reports success.
            if ((subject == null ? null : subject.getSubjectCode()) != null && searchSession.advance()) {
                Log.d(SearchActivity.LOG_TAG, "Cycled subject to query: "
                        + searchSession.getLang().getQuery());
                this
                        .searchController
                        .getAdapterHost()
                        .submit(
                                searchSession.getQuery(),
                                searchSession.getLang());
            }
        }
    }

}
