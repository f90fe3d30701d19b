/*
 * Posted by ServiceCallback.onStart to the service's handler: hands a fresh createResult to the
 * InstallListener, if one is set, and logs rather than throws its errors.
 */
package com.lannora.dictroid.download;

import com.lannora.dictroid.util.ErrorReporter;

class StartedRunnable implements Runnable {
	final ServiceCallback callback;

	StartedRunnable(final ServiceCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		if (callback.service.listener != null) {
			try {
				callback.service.listener.onStart(callback.service
						.createResult());
			} catch (final Throwable e1) {
				// swallow listeners error, but report back.
				ErrorReporter.logError("callbackError", e1, callback.service);
			}
		}
	}
}
