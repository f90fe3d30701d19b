/*
 * Shows a cancelable dialog listing the entries strings. Picking one hands the same list and
 * subject to ChoiceClickListener, which runs the search.
 */
package com.lannora.dictroid.ui;

import android.app.AlertDialog;
import android.view.View;

import com.lannora.dictroid.audio.Language;
import com.lannora.hanping.app.R;

import java.util.List;

/**
 * Lets the user choose search engine, then search the currently selected word.
 */
class ChooseClickListener implements View.OnClickListener {
	final BrowseActivity activity;
	private final List entries;
	private final Language subject;

	ChooseClickListener(BrowseActivity browseActivity, List entries, Language subject) {
		this.activity = browseActivity;
		this.entries = entries;
		this.subject = subject;
	}

	public void onClick(View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		builder.setTitle(R.string.search);
		builder.setNegativeButton(R.string.cancel, null);
		// entries must hold only Strings. Otherwise toArray into a String array throws
		// ArrayStoreException, and ChoiceClickListener casts each item back to String.
		builder.setItems((String[]) entries.toArray(new String[] {}),
				new ChoiceClickListener(this, entries, subject));
		builder.show();
	}
}
