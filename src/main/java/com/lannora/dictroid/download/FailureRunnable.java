/*
 * Posted by the service's fail to run on its handler: gives the result and the error to the
 * InstallListener, if one is set, then stops the service.
 */
package com.lannora.dictroid.download;

import android.util.Log;

import com.lannora.dictroid.util.ErrorReporter;

class FailureRunnable implements Runnable {
	final DownloadService service;
	private final InstallResult result;
	private final Exception error;

	FailureRunnable(final DownloadService service,
			final InstallResult installResult, final Exception error) {
		this.service = service;
		this.result = installResult;
		this.error = error;
	}

	@Override
	public void run() {
		// this isn't in the task's thread, so we should be ok to
		// notify the listener
		if (service.listener != null) {
			// A throwing listener is only logged, so stopSelf still runs.
			try {
				service.listener.onFailure(result, error);
			} catch (final Throwable e) {
				ErrorReporter.logError("callbackError", e, service);
			}
		}
		Log.i(DownloadService.TAG, "stopSelf(): error");
		service.stopSelf();
	}
}
