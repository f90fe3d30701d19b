/*
 * Handles the dialog button that starts downloading new word lists: it logs a
 * "downloadingNewLists" event, then puts the list into the downloading state; which button was
 * pressed is not checked.
 */
package com.lannora.dictroid.ui;

import android.content.DialogInterface;
import android.widget.ListView;

import com.lannora.dictroid.util.ErrorReporter;

class DownloadNewListsClickListener implements DialogInterface.OnClickListener {

	private final ListView listView;

	final QuicksView owner;

	DownloadNewListsClickListener(QuicksView owner, ListView listView) {
		this.owner = owner;
		this.listView = listView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ErrorReporter.logEvent("downloadingNewLists", null);
		owner.setListsAdapterAsDownloading(listView);
	}
}
