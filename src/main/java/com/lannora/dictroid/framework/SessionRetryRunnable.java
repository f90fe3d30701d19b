package com.lannora.dictroid.framework;

/**
 * Clears callbackPending before calling tearDownSession.
 */
class SessionRetryRunnable implements Runnable {
  final AppSessionService service;

  SessionRetryRunnable(AppSessionService service) {
    this.service = service;
  }

  @Override
  public void run() {
    service.callbackPending.set(false);
    service.tearDownSession();
  }
}
