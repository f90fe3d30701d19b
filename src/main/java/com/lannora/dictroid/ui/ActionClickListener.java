/*
 * Click handler that ignores the clicked view and asks the owning SearchActivity to switch to its
 * search tab.
 */
package com.lannora.dictroid.ui;

import android.view.View;

class ActionClickListener implements View.OnClickListener {

    final SearchActivity activity;

    ActionClickListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View ignored) {
        activity.switchToSearchTab();
    }

}
