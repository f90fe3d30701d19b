/*
 * Same as ShowInstallResultRunnable: runs the activity's startInstall with the captured
 * InstallParams when invoked.
 */
package com.lannora.dictroid.ui;

class ShowInstallResultTask implements Runnable {
	final DictionaryInstallActivity activity;
	private final InstallParams params;

	ShowInstallResultTask(DictionaryInstallActivity activity, InstallParams params) {
		this.activity = activity;
		this.params = params;
	}

	@Override
	public void run() {
		activity.startInstall(params);
	}
}
