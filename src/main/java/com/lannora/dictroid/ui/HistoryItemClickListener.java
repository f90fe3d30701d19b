package com.lannora.dictroid.ui;

import android.view.View;
import android.widget.AdapterView;

class HistoryItemClickListener implements AdapterView.OnItemClickListener {

	final QuicksView owner;

	HistoryItemClickListener(QuicksView owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// The history string comes from the row view's tag, which HistoryAdapter.getView sets on
		// every bind.
		if (owner.historyItemClickListener != null)
			owner.historyItemClickListener.onStringSelected((String) arg1
					.getTag());
	}
}
