/*
 * Install listener that wraps a caller's callback. On success it restarts the session service and
 * redirects the activity to the URI captured at construction. On failure it logs the error, unless
 * the user cancelled, and then forwards it.
 */
package com.lannora.dictroid.framework;

import android.app.Activity;
import android.net.Uri;

import com.lannora.dictroid.ui.InstallError;
import com.lannora.dictroid.ui.InstallListener;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.SubjectUriBuilder;

import java.util.Collections;

class DictInstallListener implements InstallListener {
  final AppSessionService service;
  private final Uri uri;

  private final Activity activity;
  private final InstallListener callback;

  DictInstallListener(AppSessionService service, Uri uri, Activity activity, InstallListener callback) {
    this.service = service;
    this.uri = uri;
    this.activity = activity;
    this.callback = callback;
  }

  @Override
  public void onDictionaryUri(Uri uri) {
    service.restart();
    // Uses the uri field rather than the parameter, so the user is sent to the originally
    // requested destination, not the installed dictionary's URI.
    SubjectUriBuilder.startRedirect(this.uri, activity);
  }

  @Override
  public void onDictionaryError(InstallError error, Exception exception) {
    // Only real failures are reported; the wrapped callback still receives every error, including
    // cancellation.
    if (InstallError.USER_CANCELLED != error) {
      ErrorReporter.logErrorWithDetails("dictInstallError", exception, Collections.singletonMap(
          "type", String.valueOf(error)), activity);
    }
    callback.onDictionaryError(error, exception);
  }
}
