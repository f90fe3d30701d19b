/*
 * Shows a short toast for a failed list download and, if the lists progress view is still shown,
 * replaces it with the lists adapter.
 */
package com.lannora.dictroid.ui;

import android.widget.ListView;
import android.widget.Toast;

import com.lannora.hanping.app.R;

class DownloadFailedRunnable implements Runnable {
	private final ListView listView;

	final QuicksView owner;

	DownloadFailedRunnable(QuicksView owner, ListView listView) {
		this.owner = owner;
		this.listView = listView;
	}

	@Override
	public void run() {
		// show in toast
		Toast.makeText(owner.context, R.string.download_unsuccessful,
				Toast.LENGTH_SHORT).show();
		if (owner.listsProgressShown) {
			owner.setListsAdapter(listView);
		}
	}
}
