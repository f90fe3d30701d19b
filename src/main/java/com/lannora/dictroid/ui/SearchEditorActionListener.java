package com.lannora.dictroid.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
	final SearchActivity owner;

	SearchEditorActionListener(SearchActivity owner) {
		this.owner = owner;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// The actionId check comes first, so event is read only for IME_NULL. Only the key-down
		// event runs the search.
		if (actionId == EditorInfo.IME_NULL && event != null
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			this.owner.refreshResults();
			return true;
		}
		return false;
	}
}
