/*
 * Runnable that resets the service's retryPending flag and then tears the session down, so the
 * flag is already false during tear-down.
 */
package com.lannora.dictroid.framework;

/**
 * Clears retryPending before calling tearDown.
 */
class SessionRetryRunnable implements Runnable {
  final AppSessionService service;

  SessionRetryRunnable(AppSessionService service) {
    this.service = service;
  }

  @Override
  public void run() {
    service.retryPending.set(false);
    service.tearDown();
  }
}
