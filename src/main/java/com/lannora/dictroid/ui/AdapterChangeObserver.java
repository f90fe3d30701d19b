/*
 * Relays data changes from a results adapter to the search activity, but only while the
 * controller's adapter host still holds the query this observer was created for.
 */
package com.lannora.dictroid.ui;

import android.database.DataSetObserver;

import com.lannora.dictroid.framework.QuerySession;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.render.ResultsAdapter;
import com.lannora.dictroid.util.AppUtils;

class AdapterChangeObserver extends DataSetObserver {

	final private ResultsAdapter	adapter;

	private final SubjectQuery		source;
	private final QuerySession		target;
	final SearchController			owner;

	AdapterChangeObserver(final SearchController searchController, final SubjectQuery src, final QuerySession dst,
		final ResultsAdapter adp) {
		this.owner = searchController;
		source = src;
		target = dst;
		adapter = adp;
	}

	@Override
	public void onChanged() {
		// A different query means the captured results are outdated, so the observer detaches
		// itself instead of reporting them.
		if (AppUtils.equalsSafe(owner.adapterHost.getQuery(), source)) {
			owner.adapterHost.wake();
			owner.activity.onResultsUpdated(target);
		} else
			adapter.unregisterDataSetObserver(this);
	}
}
