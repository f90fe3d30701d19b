/*
 * Runs a search for the dialog item the user picked, then closes the dialog.
 */
package com.lannora.dictroid.ui;

import android.content.DialogInterface;

import com.lannora.dictroid.audio.Language;
import com.lannora.dictroid.util.SubjectUriBuilder;

import java.util.List;

/**
 * Performs the search when a source is chosen.
 * 
 */
class ChoiceClickListener implements DialogInterface.OnClickListener {
	final ChooseClickListener parent;
	private final List entries;
	private final Language subject;

	ChoiceClickListener(ChooseClickListener parent, List entries, Language subject) {
		this.parent = parent;
		this.entries = entries;
		this.subject = subject;
	}

	public void onClick(DialogInterface dialog, int which) {
		// which indexes entries in the same order as the dialog items, because ChooseClickListener
		// built those items from this same list.
		String text = (String) entries.get(which);
		SubjectUriBuilder.startSearch(parent.activity, subject, text);
		dialog.dismiss();
	}
}
