/*
 * Binder handed to clients in the same process so a bound component can reach the
 * AppSessionService instance directly.
 */
package com.lannora.dictroid.framework;

import android.os.Binder;

public class LocalBinder extends Binder {
  final AppSessionService service;

  protected LocalBinder(AppSessionService service) {
    this.service = service;
  }

  public AppSessionService getService() {
    return service;
  }
}
