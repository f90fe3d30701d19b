/*
 * Clears a tab's dirty mark and refills its list with the callback kept in the list view's tag,
 * skipping the refill when no tag is set.
 */
package com.lannora.dictroid.ui;

import android.widget.ListView;

class TabRemoveRunnable implements Runnable {
	private final ListView listView;
	private final QuicksTab tab;

	final QuicksView owner;

	TabRemoveRunnable(QuicksView owner, QuicksTab tab, ListView listView) {
		this.owner = owner;
		this.tab = tab;
		this.listView = listView;
	}

	@Override
	public void run() {
		owner.dirtyTabs.remove(tab);
		ListViewCallback refr = (ListViewCallback) listView.getTag();
		if (refr != null)
			refr.applyToList(listView);
	}
}
