/*
 * Runnable that resets the service's retryPending flag and then starts session setup, so the flag
 * is already false while setup proceeds.
 */
package com.lannora.dictroid.framework;

/**
 * Clears retryPending before calling startSetup.
 */
class SessionReadyRunnable implements Runnable {
  final AppSessionService service;

  SessionReadyRunnable(AppSessionService service) {
    this.service = service;
  }

  @Override
  public void run() {
    service.retryPending.set(false);
    service.startSetup();
  }
}
