/*
 * Logs a runProAppInstead event, then uses ACTION_VIEW to launch an activity of this same
 * SearchActivity class by explicit class name inside another package named in the code.
 * startActivity throws if that package is not installed.
 */
package com.lannora.dictroid.ui;

import android.content.Intent;

import com.lannora.dictroid.util.ErrorReporter;

class RunProAppRunnable implements Runnable {

    final SearchActivity activity;

    RunProAppRunnable(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ErrorReporter.logEvent("runProAppInstead", null);
        final Intent launch_intent = new Intent(Intent.ACTION_VIEW);
        launch_intent.setClassName("com.lannora.hanping.app.pro",
                SearchActivity.class.getName());
        activity.startActivity(launch_intent);
    }

}
