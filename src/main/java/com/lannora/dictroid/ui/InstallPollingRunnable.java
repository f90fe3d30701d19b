/*
 * Calls the activity's pollProgress until it returns true and logs any exception. It then clears
 * installThread under the activity lock, which DictionaryServiceConnection checks before
 * interrupting.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.util.ErrorReporter;

class InstallPollingRunnable implements Runnable {
	final DictionaryInstallActivity activity;

	InstallPollingRunnable(DictionaryInstallActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			// poll until the install reports completion
			while (!activity.pollProgress()) {
			}
		} catch (Exception e) {
			ErrorReporter.logError("pollingError", e, activity);
		} finally {
			synchronized (activity) {
				activity.installThread = null;
			}
		}
	}
}
