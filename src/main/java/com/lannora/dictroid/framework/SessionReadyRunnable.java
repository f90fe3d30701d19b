package com.lannora.dictroid.framework;

/**
 * Clears callbackPending before calling setupSession.
 */
class SessionReadyRunnable implements Runnable {
  final AppSessionService service;

  SessionReadyRunnable(AppSessionService service) {
    this.service = service;
  }

  @Override
  public void run() {
    service.callbackPending.set(false);
    service.setupSession();
  }
}
