/*
 * Runnable used as the Cancel action of the dialog that InstallRetryListener shows; it reports a
 * user cancellation back to an install listener.
 */
package com.lannora.dictroid.framework;

import com.lannora.dictroid.ui.InstallError;
import com.lannora.dictroid.ui.InstallListener;

class CancelRunnable implements Runnable {
  final InstallRetryListener outer;
  private final InstallListener callback;

  CancelRunnable(InstallRetryListener outer, InstallListener callback) {
    this.outer = outer;
    this.callback = callback;
  }

  @Override
  public void run() {
    // The exception is null because a cancellation has no underlying cause.
    callback.onDictionaryError(InstallError.USER_CANCELLED, null);
  }
}
