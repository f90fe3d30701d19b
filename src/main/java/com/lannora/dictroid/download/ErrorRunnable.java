/*
 * Runnable that passes the stored exception to its listener's onError when run.
 */
package com.lannora.dictroid.download;

class ErrorRunnable implements Runnable {
	final DownloadListener listener;
	private final Exception error;

	ErrorRunnable(final DownloadListener listener, final Exception error) {
		this.listener = listener;
		this.error = error;
	}

	@Override
	public void run() {
		listener.onError(error);
	}
}
