/*
 * Adjusts result loading to scrolling. While the list moves, it sets pendingClear and lowers the
 * QueryRunner's priority to normal; once the list stops, it raises the priority to maximum and
 * calls refreshIfPending on the adapter. Priority and refresh change only for ResultsListAdapter
 * adapters, but pendingClear is updated for any adapter.
 */
package com.lannora.dictroid.ui;

import android.widget.AbsListView;

import com.lannora.dictroid.render.ResultsAdapter;
import com.lannora.dictroid.render.ResultsListAdapter;

class ScrollListener implements AbsListView.OnScrollListener {

    final SearchActivity activity;

    private final SearchController searchController;

    ScrollListener(SearchActivity activity, SearchController searchController) {
        this.activity = activity;
        this.searchController = searchController;
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        final ResultsAdapter found =
                SearchActivity.getResultsAdapterFor(
                        activity.resultsListView.getAdapter());
        final ResultsListAdapter adapter = found instanceof ResultsListAdapter
                ? (ResultsListAdapter) found : null;
        // Set before the adapter check, so the flag follows the scroll state even when the list
        // shows another kind of adapter.
        activity.pendingClear = scrollState != SCROLL_STATE_IDLE;
        if (adapter == null) {
            return;
        }
        if (scrollState == SCROLL_STATE_IDLE) {
            // PRIORITY after scrolling goes here (high)
            this.searchController.getAdapterHost()
                    .setPriority(Thread.MAX_PRIORITY);
            adapter.refreshIfPending();
        } else {
            // PRIORITY while scrolling goes here (low)
            this.searchController.getAdapterHost().setPriority(Thread.NORM_PRIORITY);
        }
    }

}
