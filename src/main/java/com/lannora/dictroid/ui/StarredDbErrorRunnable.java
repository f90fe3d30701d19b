/*
 * Posted when the tag cursor could not be loaded: shows a global error toast, then cancels the tag
 * dialog.
 */
package com.lannora.dictroid.ui;

import android.content.Context;

import com.lannora.dictroid.framework.AppController;
import com.lannora.hanping.app.R;

class StarredDbErrorRunnable implements Runnable {

	final TagSelectorDialog	dialog;

	StarredDbErrorRunnable(final TagSelectorDialog tsd) {
		dialog = tsd;
	}

	@Override
	public void run() {
		final Context context = dialog.getContext();
		AppController.showGlobalToast(context, R.string.error_X, new Object[] { "Starred database error" });
		// No dismiss listener is set on this path, so cancelling saves nothing.
		dialog.cancel();
	}
}
