package com.lannora.dictroid.ui;

import android.view.View;

/**
 * Navigates up to another entry when the 'up' arrow is clicked.
 * 
 * 
 */
class ScrollUpClickListener implements View.OnClickListener {

	final BrowseActivity activity;

	ScrollUpClickListener(BrowseActivity parent) {
		this.activity = parent;
	}

	public void onClick(View v) {
		// false selects up, to the previous entry. The success flag from navigateEntry is ignored.
		activity.navigateEntry(false);
	}
}
