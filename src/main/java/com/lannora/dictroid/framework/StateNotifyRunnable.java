/*
 * Runnable that delivers a state to one listener only if the service is still in that state when
 * the runnable runs.
 */
package com.lannora.dictroid.framework;

class StateNotifyRunnable implements Runnable {
  final AppSessionService service;
  private final SessionState state;
  private final StatusListener listener;

  StateNotifyRunnable(AppSessionService service, SessionState state, StatusListener listener) {
    this.service = service;
    this.state = state;
    this.listener = listener;
  }

  @Override
  public void run() {
    // Holding stateLock keeps the state and status message from changing between the check and the
    // call; a stale notification is dropped.
    synchronized (service.stateLock) {
      if (service.state == state) {
        listener.onStatusChanged(state, service.statusMessage);
      }
    }
  }
}
