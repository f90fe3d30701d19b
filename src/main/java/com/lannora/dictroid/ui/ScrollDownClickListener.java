package com.lannora.dictroid.ui;

import android.view.View;

/**
 * Navigates down to another entry when the 'down' arrow is clicked.
 * 
 * 
 */
class ScrollDownClickListener implements View.OnClickListener {

	final BrowseActivity activity;

	ScrollDownClickListener(BrowseActivity parent) {
		this.activity = parent;
	}

	public void onClick(View v) {
		// true selects down, to the next entry. The success flag from navigateEntry is ignored.
		activity.navigateEntry(true);
	}
}
