/*
 * Refills a list view with the word lists adapter through the tab factory's view, serving as that
 * tab's refresh callback.
 */
package com.lannora.dictroid.ui;

import android.widget.ListView;

class ListsListCallback implements ListViewCallback {

	final QuicksTabFactory owner;

	ListsListCallback(QuicksTabFactory listsTabFactory) {
		this.owner = listsTabFactory;
	}

	@Override
	public void applyToList(ListView listView) {
		owner.view.setListsAdapter(listView);
	}

}
