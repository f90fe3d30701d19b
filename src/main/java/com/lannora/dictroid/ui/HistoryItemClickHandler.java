package com.lannora.dictroid.ui;

import android.view.View;

/**
 * Unlike {@link HistoryItemClickListener}, this is on the item itself (not the
 * containing list)
 */
class HistoryItemClickHandler implements View.OnClickListener {

	final HistoryAdapter owner;

	HistoryItemClickHandler(HistoryAdapter owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		// Reads the history string from the clicked view's tag. Clicks are ignored while no
		// listener is set.
		if (owner.owner.historyItemClickListener != null)
			owner.owner.historyItemClickListener.onStringSelected((String) view
					.getTag());
	}

}
