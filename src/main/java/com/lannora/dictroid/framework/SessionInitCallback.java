package com.lannora.dictroid.framework;

/**
 * Receives the session service; completion is signalled through the ReadyCallback.
 */
public interface SessionInitCallback {
	/**
	 * @param sessionService
	 *            the app session service
	 * @param readyCallback
	 *            the callback to signal completion
	 */
    void onSessionReady(AppSessionService sessionService,
            ReadyCallback readyCallback);
}
