package com.lannora.dictroid.download;

import android.util.Log;

import com.lannora.dictroid.util.ErrorReporter;

/**
 * Posted by markAborted on the service handler.
 */
class AbortedRunnable implements Runnable {
	final DownloadService service;
	private final InstallResult result;

	AbortedRunnable(final DownloadService service,
			final InstallResult installResult) {
		this.service = service;
		this.result = installResult;
	}

	@Override
	public void run() {
		// this isn't in the task's thread, so we should be ok to
		// notify the listener
		if (service.listener != null) {
			try {
				service.listener.onAbort(result);
			} catch (final Throwable e) {
				ErrorReporter.logError("callbackError", e, service);
			}
		}
		Log.i(DownloadService.TAG, "stopSelf(): abort");
		// Runs even if the listener throws, so the service always stops after an abort.
		service.stopSelf();
	}
}
