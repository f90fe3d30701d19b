package com.lannora.dictroid.framework;

/**
 * Success marks the session ALIVE; any error goes to AppSessionService.handleSetupError.
 */
class SetupCallback implements LoadCallback {
  final ServiceSetupThread thread;

  SetupCallback(ServiceSetupThread thread) {
    this.thread = thread;
  }

  @Override
  public void onSuccess() {
    AppSessionService.updateState(thread.service, null, SessionState.ALIVE);
  }

  @Override
  public void onError(Exception e) {
    AppSessionService.handleSetupError(thread.service, e);
  }
}
