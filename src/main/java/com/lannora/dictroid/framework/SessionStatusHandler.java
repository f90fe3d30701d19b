/*
 * Status listener that turns session state changes into SessionCallbacks calls: the first ALIVE
 * delivers the session with an unbinder that also detaches this listener, and REQUEST_FOR_ACTIVITY
 * forwards the request and stops all later handling.
 */
package com.lannora.dictroid.framework;

import android.util.Log;

import com.lannora.dictroid.util.ErrorReporter;

import java.util.concurrent.atomic.AtomicBoolean;

class SessionStatusHandler implements StatusListener {
	private final ReadyCallback unbinder;
	private final SessionCallbacks callbacks;
	private final AppSessionService service;
	private final AtomicBoolean bound, dead;
	final SessionServiceConnection owner;
	
	
	SessionStatusHandler(SessionServiceConnection conn, SessionCallbacks listener, AppSessionService service, ReadyCallback unbinder) {
		this.owner = conn;
		this.callbacks = listener;
		this.service = service;
		this.unbinder = unbinder;
		bound = new AtomicBoolean(false);
		dead = new AtomicBoolean(false);
	}

	@Override
	public void onStatusChanged(SessionState newStatus, CharSequence req) {
		if (dead.get()) {
			Log.i(ServiceBinder.TAG, "already died");
			return;
		}
		if (SessionState.SET_UP == newStatus || SessionState.TEAR_DOWN == newStatus) {
			Log.i(ServiceBinder.TAG, "ignoring newStatus: " + newStatus);
			return;
		}
		ReadyCallback layeredUnbinder = new NotifyingUnbinder(this, service, this, unbinder);
		if (SessionState.ALIVE == newStatus) {
			// The lock makes the check and the set a single step, so concurrent ALIVE events call
			// onAlive only once.
			synchronized(bound) {
				if (bound.get()) return;
				bound.set(true);
			}
			try {
				callbacks.onAlive(service, layeredUnbinder);
			} catch (Throwable t) {
				ErrorReporter.logError("onBirthListenerError", t, service);
			}
		} else if (SessionState.REQUEST_FOR_ACTIVITY == newStatus) {
			// If no client ever received the unbinder, it is run here so the binding is released
			// and the listener removed.
			if (!bound.get()) {
				Log.i(ServiceBinder.TAG, "auto-unbinding because serviceConn never passed to client");
				layeredUnbinder.onComplete();
			}
			
			dead.set(true);
			callbacks.onRequest(req);
		}
	}
}
