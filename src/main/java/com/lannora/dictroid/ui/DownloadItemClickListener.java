/*
 * Tapping any item in the list switches that list to the downloading adapter through the owner;
 * position and id are ignored.
 */
package com.lannora.dictroid.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class DownloadItemClickListener implements AdapterView.OnItemClickListener {

	final QuicksView owner;

	private final ListView listView;

	DownloadItemClickListener(QuicksView owner, ListView listView) {
		this.owner = owner;
		this.listView = listView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		owner.setListsAdapterAsDownloading(listView);
	}

}
