/*
 * Passes the descriptor at the clicked position to the owner's term callback, doing nothing when
 * no callback is set; its items list must follow the adapter's order.
 */
package com.lannora.dictroid.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lannora.dictroid.query.WordListDescriptor;

import java.util.List;

class TermClickListener implements AdapterView.OnItemClickListener {

	final QuicksView owner;

	private final List<WordListDescriptor> items;

	TermClickListener(QuicksView owner, List<WordListDescriptor> items) {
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
