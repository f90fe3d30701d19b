/*
 * Wraps a ready callback so that, on completion, the SearchController registered as a status
 * listener is removed from the session before the wrapped callback runs.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.framework.ReadyCallback;

class SessionReadyCallback implements ReadyCallback {

	private final ReadyCallback		callback;
	final SessionConnectListener	owner;
	private final AppSessionService	service;

	SessionReadyCallback(final SessionConnectListener connectListener, final AppSessionService serv, final ReadyCallback off) {
		owner = connectListener;
		service = serv;
		callback = off;
	}

	@Override
	public void onComplete() {
		service.removeStatusListener(owner.sessionHolder[0]);
		callback.onComplete();
	}
}
