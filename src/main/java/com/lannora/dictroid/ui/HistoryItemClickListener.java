/*
 * Forwards a click on a history list row to the owner's history callback with the string stored in
 * the row's tag; without a callback nothing happens.
 */
package com.lannora.dictroid.ui;

import android.view.View;
import android.widget.AdapterView;

class HistoryItemClickListener implements AdapterView.OnItemClickListener {

	final QuicksView owner;

	HistoryItemClickListener(QuicksView owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (owner.historyItemClickListener != null)
			owner.historyItemClickListener.onStringSelected((String) view
					.getTag());
	}
}
