/*
 * Converts the tab id to a QuicksTab with valueOf, so ids must match an enum constant name exactly
 * or IllegalArgumentException is thrown; it then sets that search tab.
 */
package com.lannora.dictroid.ui;

import android.widget.TabHost;

class TabChangeListener implements TabHost.OnTabChangeListener {

    final SearchActivity activity;

    TabChangeListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabChanged(String tabId) {
        final QuicksTab tab = QuicksTab.valueOf(tabId);
        SearchActivity.setSearchTabFor(activity, tab);
    }

}
