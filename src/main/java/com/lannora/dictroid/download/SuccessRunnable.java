package com.lannora.dictroid.download;

import android.util.Log;

import com.lannora.dictroid.util.ErrorReporter;

/**
 * Posted by succeed on the service handler.
 */
class SuccessRunnable implements Runnable {
	final DownloadService service;
	private final InstallResult result;

	SuccessRunnable(final DownloadService service,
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
				service.listener.onSuccess(result);
			} catch (final Throwable e) {
				ErrorReporter.logError("callbackError", e, service);
			}
		}
		Log.i(DownloadService.TAG, "stopSelf(): finish");
		// Runs even if the listener throws, so the service always stops after success.
		service.stopSelf();
	}
}
