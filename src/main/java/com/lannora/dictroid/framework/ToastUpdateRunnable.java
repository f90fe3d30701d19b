package com.lannora.dictroid.framework;

import android.widget.Toast;

/**
 * Holds a message, offsets and toast so AppController.showToastNow runs on whatever thread this is
 * posted to.
 */
class ToastUpdateRunnable implements Runnable {
  private final CharSequence message;
  private final int offsetX;
  private final int offsetY;
  private final Toast toast;

  ToastUpdateRunnable(CharSequence message, int offsetX, int offsetY, Toast toast) {
    this.message = message;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.toast = toast;
  }

  @Override
  public void run() {
    AppController.showToastNow(message, offsetX, offsetY, toast);
  }
}
