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
	public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
		// The actionId check comes first, so arg2 is read only for IME_NULL. Only the key-down
		// event runs the search.
		if (arg1 == EditorInfo.IME_NULL && arg2 != null
				&& arg2.getAction() == KeyEvent.ACTION_DOWN) {
			this.owner.refreshResults();
			return true;
		}
		return false;
	}
}
