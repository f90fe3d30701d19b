/*
 * Forwards change notifications from the results adapter to the CombinedListAdapter that
 * registered it, so lists bound to the combined adapter refresh.
 */
package com.lannora.dictroid.util;

import android.database.DataSetObserver;

class ResultsObserver extends DataSetObserver {

	final CombinedListAdapter adapter;

	ResultsObserver(CombinedListAdapter combinedListAdapter) {
		this.adapter = combinedListAdapter;
	}

	@Override
	public void onChanged() {
		this.adapter.notifyDataSetChanged();
	}
}
