/*
 * Reports USER_CANCELLED to any callback and finishes the activity, without touching notifications
 * or the result code.
 */
package com.lannora.dictroid.ui;

class InstallCancelRunnable implements Runnable {
	final DictionaryInstallActivity activity;

	InstallCancelRunnable(DictionaryInstallActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.callback != null)
			activity.callback.onDictionaryError(InstallError.USER_CANCELLED, null);
		activity.finish();
	}
}
