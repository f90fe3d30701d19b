package com.lannora.dictroid.ui;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;

import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.util.StringUtils;
import com.lannora.hanping.app.R;

/**
 * Handles when the copy 'icon' is long clicked. Appends the text to the end of
 * the clipboard, or copies it if the clipboard is blank.
 * 
 */
class CopyLongClickListener implements View.OnLongClickListener {
	final BrowseActivity activity;

	CopyLongClickListener(BrowseActivity browseActivity) {
		this.activity = browseActivity;
	}

	public boolean onLongClick(View v) {
		String displayText = activity.browseContext.formatEntry(activity.currentEntry);
		if (StringUtils.isBlank(displayText)) {
			// False leaves the long press unconsumed.
			return false;
		}
		ClipboardManager clipboard = (ClipboardManager) activity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		if (null == clipboard)
			return false;
		AppController appController = activity.browseContext.dictContext.getAppConfig();
		// Appended with no separator. A clip "ab" plus an entry "cd" gives "abcd".
		CharSequence clip = clipboard.getText();
		if (StringUtils.isBlank(clip)) {
			appController.copyToClipboard(displayText);
			appController.showToastRes(R.string.saved_to_clipboard, displayText);
		} else {
			appController.copyToClipboard(clip + displayText);
			appController.showToastRes(R.string.appended_to_clipboard, displayText);
		}
		return true;
	}
}
