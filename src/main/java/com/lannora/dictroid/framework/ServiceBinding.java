/*
 * ServiceConnection that tracks whether the service is connected; on connection it passes the
 * service from the LocalBinder to the SessionInitCallback, together with a SafeUnbinder for this
 * binding.
 */
package com.lannora.dictroid.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

class ServiceBinding implements ServiceConnection {
	private final Context context;
	private final SessionInitCallback connector;
	private final Intent intent;
	boolean connected;
	
	ServiceBinding(SessionInitCallback connector, Context context, Intent intent) {
		this.connector = connector;
		this.context = context;
		this.intent = intent;
		connected = false;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		connected = false;
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		connected = true;
		// The cast requires an in-process LocalBinder; this binding serves as both the connected
		// flag holder and the connection to unbind.
		connector.onSessionReady(((LocalBinder) service).getService(), new SafeUnbinder(this, this, context, intent));
	}
}
