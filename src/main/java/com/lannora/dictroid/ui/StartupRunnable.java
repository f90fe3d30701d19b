/*
 * Runnable that starts session binding for the activity through SearchController.runStartup when
 * run.
 */
package com.lannora.dictroid.ui;

class StartupRunnable implements Runnable {

    final SearchActivity activity;

    StartupRunnable(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SearchController.runStartup(activity);
    }

}
