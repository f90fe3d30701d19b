/*
 * Runnable that calls its listener's onDone when run.
 */
package com.lannora.dictroid.download;

class ConfigureRunnable implements Runnable {
	final DownloadListener listener;

	ConfigureRunnable(final DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.onDone();
	}
}
