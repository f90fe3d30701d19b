/*
 * Runnable posted by the export thread to show its result message as a long toast, using the
 * starred database's context.
 */
package com.lannora.dictroid.framework;

import android.widget.Toast;

class ShowToastRunnable implements Runnable {
  final ExportUserListThread owner;
  private final CharSequence message;

  ShowToastRunnable(ExportUserListThread owner, CharSequence message) {
    this.owner = owner;
    this.message = message;
  }

  @Override
  public void run() {
    Toast.makeText(owner.owner.context, message, Toast.LENGTH_LONG).show();
  }
}
