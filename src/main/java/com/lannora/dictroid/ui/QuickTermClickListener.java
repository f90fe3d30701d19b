/*
 * Passes the descriptor at the clicked position to the owner's term callback, if one is set. It
 * indexes its own items list, so that list must match the adapter's order.
 */
package com.lannora.dictroid.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lannora.dictroid.query.WordListDescriptor;

import java.util.List;

class QuickTermClickListener implements AdapterView.OnItemClickListener {

	private final List<WordListDescriptor> items;

	final QuicksView owner;

	QuickTermClickListener(QuicksView owner, List<WordListDescriptor> items) {
		this.owner = owner;
		this.items = items;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		WordListDescriptor term = items.get(position);
		if (owner.wordListItemClickListener != null)
			owner.wordListItemClickListener.onTermSelected(term);
	}

}
