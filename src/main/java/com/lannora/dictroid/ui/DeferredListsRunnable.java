package com.lannora.dictroid.ui;

import android.widget.ListView;

/**
 * Runnable for setting lists adapter while the lists progress is shown.
 */
class DeferredListsRunnable implements Runnable {
	private final ListView listView;
	final QuicksView owner;

	DeferredListsRunnable(QuicksView owner, ListView listView) {
		this.owner = owner;
		this.listView = listView;
	}

	@Override
	public void run() {
		// The adapter is reset only if the lists progress is still shown. Otherwise the run does
		// nothing.
		if (owner.listsProgressShown) {
			owner.setListsAdapter(listView);
		}
	}
}
