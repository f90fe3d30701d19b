/*
 * While the lists progress is shown, checks again after a delay if the lists manager is still
 * loading, or else sets the lists adapter.
 */
package com.lannora.dictroid.ui;

import android.widget.ListView;

class TagRefreshRunnable implements Runnable {

	private final ListView listView;
	private final long tagId;

	final QuicksView owner;

	TagRefreshRunnable(QuicksView owner, long tagId, ListView listView) {
		this.owner = owner;
		this.tagId = tagId;
		this.listView = listView;
	}

	@Override
	public void run() {
		if (owner.listsProgressShown) {
			// The delay passed is tagId doubled, e.g. a tagId of 500 schedules the next check with
			// 1000.
			if (owner.listsMgr.isLoading())
				owner.showListsAfterDelay(tagId * 2, listView);
			else
				owner.setListsAdapter(listView);
		}
	}

}
