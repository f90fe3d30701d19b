/*
 * Sends an uncaught exception to one of three ErrorReporter calls, chosen by its kind, then
 * forwards it to the handler given at construction. The exception is not forwarded when it is a
 * NullPointerException thrown from WebViewDatabase.getCacheTotalSize.
 */
package com.lannora.dictroid.util;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reports uncaught exceptions before passing them on to the previous handler
 */
class CrashReportingHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler defaultHandler;

	CrashReportingHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Sorted map holding only the thread name, added when the thread is non-null; the
		// missing-resource branch ignores it.
		Map customData = new TreeMap();
		if (thread != null) {
			customData.put("thread", thread.getName());
		}

		if (ErrorReporter.isMissingResourceError(ex)) {
			ErrorReporter.logErrorWithDetails("resNotFound", ex, Collections
					.singletonMap("noteToSelf",
							"res specified may be red herring"), null);
		} else if (ex instanceof NullPointerException
				&& ex.getStackTrace().length > 0
				&& ex.getStackTrace()[0].toString() != null
				&& ex.getStackTrace()[0].toString().contains(
						"WebViewDatabase.getCacheTotalSize")) {
			// not passed on to the previous handler
			ErrorReporter.logErrorAndReport("webViewDatabaseCacheError", ex,
					customData, null);
			return;
		} else {
			ErrorReporter.logErrorAndReport("uncaughtException", ex,
					customData, null);
		}

		// A null previous handler means the exception ends after reporting.
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
	}

}
