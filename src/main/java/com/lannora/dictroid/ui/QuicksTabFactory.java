/*
 * Builds a ListView for each tab tag and attaches a tab-specific callback as the view's tag. Where
 * the tab has a history or starred registry, it also registers the list with it.
 */
package com.lannora.dictroid.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.lannora.dictroid.util.DataSetObserverRegistry;

class QuicksTabFactory implements TabHost.TabContentFactory {

	final QuicksView view;

	QuicksTabFactory(final QuicksView newView) {
		this.view = newView;
	}

	@Override
	public View createTabContent(final String tag) {
		// valueOf throws IllegalArgumentException for a tag that names no constant.
		final QuicksTab tab = QuicksTab.valueOf(tag);
		final ListView lv = new ListView(view.context);
		lv.setCacheColorHint(Color.TRANSPARENT);

		ListViewCallback callback = null;
		DataSetObserverRegistry observable = null;
		switch (tab) {
		case SEARCH:
			callback = new HistoryBinder(this);
			observable = view.historyMgr;
			break;
		case STARRED:
			callback = new StarredListCallback(this);
			observable = view.starredMgr;
			// Only the starred list is kept on the view.
			this.view.listView = lv;
			break;
		case LISTS:
			callback = new ListsListCallback(this);
			// Lists has no registry, so no observer is registered for it.
			break;
		default:
			throw new IllegalArgumentException(
					"Nothing known about tag: " + tag);
		}

		lv.setTag(callback);

		if (observable != null) {
			this.view.registerObserver(observable, lv, tab);
		}

		return lv;
	}

}
