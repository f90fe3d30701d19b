package com.lannora.dictroid.framework;

/**
 * Success marks the session ALIVE; any error goes to AppSessionService.reportException.
 */
class SetupCallback implements LoadCallback {
  final ServiceSetupThread thread;

  SetupCallback(ServiceSetupThread thread) {
    this.thread = thread;
  }

  @Override
  public void onSuccess() {
    thread.service.transition(null, SessionState.ALIVE);
  }

  @Override
  public void onError(Exception e) {
    thread.service.reportException(e);
  }
}
