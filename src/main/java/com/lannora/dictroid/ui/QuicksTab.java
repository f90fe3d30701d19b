/*
 * Lists the three quick tabs, each pairing a label string and a tab icon resource; label holds the
 * constant's name, for example "STARRED".
 */
package com.lannora.dictroid.ui;

import com.lannora.hanping.app.R;

/**
 * Enumeration of available tabs
 */
public enum QuicksTab {

	SEARCH(R.string.search, R.drawable.ic_tab_search),
	STARRED(R.string.starred, R.drawable.ic_tab_starred),
	LISTS(R.string.lists, R.drawable.ic_tab_lists);
	public String label;
	public int stringRes;
	public int iconRes;

	QuicksTab(int stringRes, int iconRes) {
		this.label = name();
		this.stringRes = stringRes;
		this.iconRes = iconRes;
	}
}
