package com.lannora.dictroid.ui;

import android.view.View;

import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.hanping.app.R;

/**
 * Handles when the 'copy' icon is clicked: copies the text of the current
 * entry to the clipboard.
 * 
 */
class CopyClickListener implements View.OnClickListener {

	final BrowseActivity activity;

	CopyClickListener(BrowseActivity parent) {
		this.activity = parent;
	}

	public void onClick(View v) {
		String displayText = activity.browseContext.formatEntry(activity.currentEntry);
		// For blank text nothing is copied and no toast appears, so the clipboard keeps its
		// content.
		if (StringUtils.isBlank(displayText)) {
			return;
		}
		AppController appController = activity.browseContext.dictContext
				.getAppConfig();
		// Replaces the clipboard content. The long-click listener appends instead.
		appController.copyToClipboard(displayText);
		appController.showToastRes(R.string.saved_to_clipboard, displayText);
	}
}
