/*
 * Ends an install that the user cancelled: clears notification 1, sets RESULT_CANCELED, reports
 * USER_CANCELLED to any callback, and finishes the activity.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

class CancelInstallRunnable implements Runnable {
	final DictionaryInstallActivity activity;

	CancelInstallRunnable(DictionaryInstallActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
		activity.setResult(Activity.RESULT_CANCELED);
		// The callback may be null; then only the result code tells the caller about the cancel.
		if (activity.callback != null)
			activity.callback.onDictionaryError(InstallError.USER_CANCELLED, null);
		activity.finish();
	}
}
