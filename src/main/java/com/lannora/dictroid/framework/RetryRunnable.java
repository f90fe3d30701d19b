/*
 * Runnable for the retry dialog's Retry button.
 */
package com.lannora.dictroid.framework;

import android.app.Activity;

import com.lannora.dictroid.ui.InstallListener;

class RetryRunnable implements Runnable {
  final InstallRetryListener outer;
  private final Activity activity;
  private final InstallListener callback;

  RetryRunnable(InstallRetryListener outer, Activity activity, InstallListener callback) {
    this.outer = outer;
    this.activity = activity;
    this.callback = callback;
  }

  @Override
  public void run() {
    // Passes allowDismiss as false, and the callback is the retry listener, so another failure
    // brings the retry dialog back.
    outer.service.requestInstall(false, activity, callback);
  }
}
