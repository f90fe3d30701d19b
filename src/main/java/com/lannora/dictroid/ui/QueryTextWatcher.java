package com.lannora.dictroid.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Every change to the query text is saved on the activity, which starts a search when the
 * interpreted text is new.
 */
class QueryTextWatcher implements TextWatcher {

    final SearchActivity activity;

    QueryTextWatcher(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.saveQueryState();
    }

}
