/*
 * TermCallback that passes each selected WordListDescriptor, together with the activity, to
 * SearchActivity.openStarredOrListFor.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.query.WordListDescriptor;

class ResultListener implements TermCallback {

    final SearchActivity activity;

    ResultListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTermSelected(WordListDescriptor term) {
        SearchActivity.openStarredOrListFor(activity, term);
    }

}
