/*
 * Install listener that turns a failed dictionary install into a Retry/Cancel dialog. Retry asks
 * the service to request the install again with this same listener; Cancel reports USER_CANCELLED
 * to this listener, which passes it to the delegate. A successful install is not acted on here.
 */
package com.lannora.dictroid.framework;

import android.app.Activity;
import android.net.Uri;

import com.lannora.dictroid.ui.DialogHelper;
import com.lannora.dictroid.ui.InstallError;
import com.lannora.dictroid.ui.InstallListener;
import com.lannora.hanping.app.R;

class InstallRetryListener implements InstallListener {
  final AppSessionService service;
  private final InstallListener delegate;
  private final Activity activity;

  InstallRetryListener(AppSessionService service, InstallListener delegate, Activity activity) {
    this.service = service;
    this.delegate = delegate;
    this.activity = activity;
  }

  @Override
  public void onDictionaryUri(Uri uri) {
  }

  @Override
  public void onDictionaryError(InstallError type, Exception exception) {
    // Cancellation goes straight to the delegate, which is also how the Cancel button ends the
    // retry loop.
    if (InstallError.USER_CANCELLED == type) {
      delegate.onDictionaryError(type, exception);
    } else {
      DialogHelper dialogHelper = new DialogHelper(activity);
      // This listener is the retry callback, so a second failure shows the dialog again.
      dialogHelper.showOkCancelDialog(activity.getText(R.string.install_dictionary),
          R.string.retry, R.string.cancel,
          new RetryRunnable(this, activity, this), new CancelRunnable(this, this));
    }
  }
}
