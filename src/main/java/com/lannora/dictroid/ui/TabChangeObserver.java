/*
 * Refreshes a tab's list at once when its data changes while it is the current tab and the tab
 * host is shown; otherwise marks the tab dirty.
 */
package com.lannora.dictroid.ui;

import android.database.DataSetObserver;
import android.widget.ListView;

class TabChangeObserver extends DataSetObserver {

	final QuicksView owner;

	private final ListView listView;

	private final QuicksTab tab;

	TabChangeObserver(QuicksView owner, QuicksTab tab, ListView listView) {
		this.owner = owner;
		this.tab = tab;
		this.listView = listView;
	}

	@Override
	public void onChanged() {
		if (owner.tabHost.isShown() && tab == owner.getCurrentTab()) {
			owner.dirtyTabs.remove(tab);
			// The list view's tag must hold the ListViewCallback that refills it.
			ListViewCallback refr = (ListViewCallback) listView.getTag();
			refr.applyToList(listView);
		} else {
			owner.dirtyTabs.add(tab);
		}
	}
}
