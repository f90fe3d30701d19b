/*
 * Forwards a click to BrowseActivity.refreshEntry and ignores the clicked view.
 */
package com.lannora.dictroid.ui;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {

	final BrowseActivity activity;

	RefreshClickListener(BrowseActivity parent) {
		this.activity = parent;
	}

	@Override
	public void onClick(View v) {
		activity.refreshEntry();
	}

}
