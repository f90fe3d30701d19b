/*
 * Runnable that, when run, calls onCancel on the listener it was built with.
 */
package com.lannora.dictroid.download;

class AbortRunnable implements Runnable {
	final DownloadListener listener;

	AbortRunnable(final DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.onCancel();
	}
}
