package com.lannora.dictroid.ui;

import android.view.View;

import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.util.SubjectUriBuilder;

/**
 * Opens the URI of the 'entry' when the 'open' icon is clicked.
 * 
 * 
 */
class OpenClickListener implements View.OnClickListener {

	final BrowseActivity activity;
	private final ChainedEntry entry;

	OpenClickListener(BrowseActivity activity, ChainedEntry entry) {
		this.activity = activity;
		this.entry = entry;
	}

	public void onClick(View v) {
		// Uses the clicked view's context and the entry fixed when the listener was built.
		SubjectUriBuilder.startRedirect(entry.getUri(), v.getContext());
	}
}
