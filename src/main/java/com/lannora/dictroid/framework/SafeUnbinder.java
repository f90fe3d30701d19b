/*
 * Unbind callback for one ServiceBinding that unbinds the connection only while the binding is
 * marked connected, and clears that mark afterwards.
 */
package com.lannora.dictroid.framework;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.lannora.dictroid.util.ErrorReporter;

import java.util.Collections;

class SafeUnbinder implements ReadyCallback {
	final ServiceBinding parent;
	private final ServiceConnection connection;
	private final Context context;
	private final Intent intent;
	
	SafeUnbinder(ServiceBinding parent, ServiceConnection connection, Context context, Intent intent) {
		this.parent = parent;
		this.connection = connection;
		this.context = context;
		this.intent = intent;
	}

	@Override
	public synchronized void onComplete() {
		// A repeated call, or one after disconnection, only logs an event.
		if (!parent.connected) {
			ErrorReporter.logEventNoContext("unbindIgnoreBecauseNotConnected", null);
			return;
		}
		try {
			Log.d(ServiceBinder.TAG, "unbindService(" + connection + ")");
			context.unbindService(connection);
		} catch (Throwable t) {
			// Unbind failures are reported with the intent's component instead of propagating.
			ErrorReporter.logErrorAndReport("unbindError", t,
					Collections.singletonMap("component", String.valueOf(intent.getComponent())), context);
		} finally {
			// Cleared even when unbinding fails, so later calls do not retry.
			parent.connected = false;
		}
	}
}
