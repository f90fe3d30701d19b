/*
 * ListViewAdapter over the given items that reports every row, and so the whole list, as enabled
 * and clickable.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.util.ListViewAdapter;

import java.util.List;

class DisabledAwareAdapter extends ListViewAdapter {

    final SearchActivity activity;

    DisabledAwareAdapter(SearchActivity activity, List items) {
        super(items);
        this.activity = activity;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

}
