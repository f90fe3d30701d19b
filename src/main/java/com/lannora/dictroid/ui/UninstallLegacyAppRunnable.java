/*
 * Logs an uninstallLegacyDataApp event, then sends ACTION_DELETE with a package: URI for a package
 * fixed in the code, which opens the system uninstall prompt where the user confirms. The event is
 * logged before the prompt opens, so it counts requests rather than completed uninstalls.
 */
package com.lannora.dictroid.ui;

import android.content.Intent;
import android.net.Uri;

import com.lannora.dictroid.util.ErrorReporter;

class UninstallLegacyAppRunnable implements Runnable {

    final SearchActivity activity;

    UninstallLegacyAppRunnable(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ErrorReporter.logEvent("uninstallLegacyDataApp", null);
        Uri packageURI_legacy =
                Uri.parse("package:com.lannora.hanping.dict.cccedict");
        Intent uninstallLegacyIntent =
                new Intent(Intent.ACTION_DELETE, packageURI_legacy);
        activity.startActivity(uninstallLegacyIntent);
    }

}
