/*
 * Click handler that ignores the clicked view and asks the activity to restore its query.
 */
package com.lannora.dictroid.ui;

import android.view.View;

class ShowMenuClickListener implements View.OnClickListener {

    final SearchActivity activity;

    ShowMenuClickListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.restoreQuery();
    }

}
