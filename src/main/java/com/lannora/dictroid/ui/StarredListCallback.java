/*
 * Refills a list view with the starred adapter through the tab factory's view, serving as that
 * tab's refresh callback.
 */
package com.lannora.dictroid.ui;

import android.widget.ListView;

class StarredListCallback implements ListViewCallback {

	StarredListCallback(QuicksTabFactory starredTabFactory) {
		this.owner = starredTabFactory;
	}

	final QuicksTabFactory owner;

	@Override
	public void applyToList(ListView listView) {
		owner.view.setStarredAdapter(listView);
	}

}
