/*
 * Result-list tap handler. It always hides the keyboard first, then forwards the position and id
 * to the list's adapter only when that adapter is a ResultsAdapter, handing it an
 * ItemResultListener to start any intent the item produces.
 */
package com.lannora.dictroid.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.lannora.dictroid.render.ResultsAdapter;

class ItemClickListener implements AdapterView.OnItemClickListener {

    final SearchActivity activity;

    ItemClickListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        activity.hideKeyboard();
        final ListAdapter listAdapter = activity.resultsListView.getAdapter();
        if (listAdapter instanceof ResultsAdapter) {
            final ResultsAdapter adapter = (ResultsAdapter) listAdapter;
            adapter.onItemClick(position, id, new ItemResultListener(this));
        }
    }

}
