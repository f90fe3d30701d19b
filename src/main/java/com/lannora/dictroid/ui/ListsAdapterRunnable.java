/*
 * Sets the lists adapter on the given list view when run, without the progress check that
 * DeferredListsRunnable makes.
 */
package com.lannora.dictroid.ui;

import android.widget.ListView;

class ListsAdapterRunnable implements Runnable {
	private final ListView listView;

	final QuicksView owner;

	ListsAdapterRunnable(QuicksView owner, ListView listView) {
		this.owner = owner;
		this.listView = listView;
	}

	@Override
	public void run() {
		owner.setListsAdapter(listView);
	}
}
