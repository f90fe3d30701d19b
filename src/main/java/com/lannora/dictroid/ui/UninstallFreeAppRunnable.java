/*
 * Logs an uninstallFreeApp event, then sends ACTION_DELETE with a package: URI for a package fixed
 * in the code, which opens the system uninstall prompt. The event is logged before the prompt, so
 * it counts requests rather than completed uninstalls.
 */
package com.lannora.dictroid.ui;

import android.content.Intent;
import android.net.Uri;

import com.lannora.dictroid.util.ErrorReporter;

class UninstallFreeAppRunnable implements Runnable {

    final SearchActivity activity;

    UninstallFreeAppRunnable(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ErrorReporter.logEvent("uninstallFreeApp", null);
        Uri packageURI = Uri.parse("package:com.lannora.hanping.app");
        Intent uninstallFreeIntent =
                new Intent(Intent.ACTION_DELETE, packageURI);
        activity.startActivity(uninstallFreeIntent);
    }

}
