/*
 * Opens the options for the long-pressed descriptor through the owner's showListOptions, passing
 * the list view along. Returning true marks the long press as handled.
 */
package com.lannora.dictroid.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lannora.dictroid.query.WordListDescriptor;

import java.util.List;

class TermLongClickListener implements AdapterView.OnItemLongClickListener {

	private final List<WordListDescriptor> items;
	private final ListView listView;

	final QuicksView owner;

	TermLongClickListener(QuicksView owner, List<WordListDescriptor> items,
			ListView listView) {
		this.owner = owner;
		this.items = items;
		this.listView = listView;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		WordListDescriptor term = items.get(position);
		owner.showListOptions(term, listView);
		return true;
	}
}
