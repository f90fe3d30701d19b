/*
 * Refills a list view's contents; instances are kept as list view tags.
 */
package com.lannora.dictroid.ui;

import android.widget.ListView;

interface ListViewCallback {
	void applyToList(ListView listView);
}
