package com.lannora.dictroid.ui;

import android.widget.ListView;

/**
 * Sets the history adapter for the given list view
 * 
 */
class HistoryBinder implements ListViewCallback {

	final QuicksTabFactory factory;

	HistoryBinder(final QuicksTabFactory newFactory) {
		this.factory = newFactory;
	}

	@Override
	public void applyToList(final ListView lv) {
		// Delegates to the view, which owns the history adapter.
		this.factory.view.setHistoryAdapter(lv);
	}
}
