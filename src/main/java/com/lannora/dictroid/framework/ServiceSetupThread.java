/*
 * Thread that refreshes the service's dictionary manager off the calling thread; SetupCallback
 * marks the session ALIVE or reports the error.
 */
package com.lannora.dictroid.framework;

class ServiceSetupThread extends Thread {

  final AppSessionService service;

  ServiceSetupThread(AppSessionService service, String name) {
    super(name);
    this.service = service;
  }

  @Override
  public void run() {
    service.dictManager.refresh(new SetupCallback(this));
  }
}
