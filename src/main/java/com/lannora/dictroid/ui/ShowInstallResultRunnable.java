/*
 * Calls the activity's startInstall with the InstallParams captured at construction, whenever the
 * runnable is run.
 */
package com.lannora.dictroid.ui;

class ShowInstallResultRunnable implements Runnable {
	final DictionaryInstallActivity activity;
	private final InstallParams params;

	ShowInstallResultRunnable(DictionaryInstallActivity activity, InstallParams params) {
		this.activity = activity;
		this.params = params;
	}

	@Override
	public void run() {
		activity.startInstall(params);
	}
}
