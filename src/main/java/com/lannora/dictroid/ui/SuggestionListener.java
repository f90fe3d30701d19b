/*
 * StringCallback that looks up each selected suggestion string as a query key for the activity.
 */
package com.lannora.dictroid.ui;

class SuggestionListener implements StringCallback {

    final SearchActivity activity;

    SuggestionListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStringSelected(String suggestion) {
        SearchActivity.lookupQueryKeyFor(activity, suggestion);
    }

}
