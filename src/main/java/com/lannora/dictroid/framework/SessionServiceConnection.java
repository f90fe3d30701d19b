/*
 * Adapts session callbacks to the init callback: when the service is ready, it builds a status
 * handler for these callbacks and registers it with the service.
 */
package com.lannora.dictroid.framework;

import android.util.Log;

class SessionServiceConnection implements SessionInitCallback {
  private StatusListener binding;
  private final SessionCallbacks callbacks;

  SessionServiceConnection(SessionCallbacks callbacks) {
    this.callbacks = callbacks;
  }

  @Override
  public void onSessionReady(AppSessionService service, ReadyCallback ready) {
    Log.i(ServiceBinder.TAG, "Service connected: " + service + "(conn:" +
        System.identityHashCode(this) + ")");
    // The handler is stored in a field, so each ready call replaces the previous one.
    binding = new SessionStatusHandler(this, callbacks, service, ready);
    service.addStatusListener(binding);
  }
}
