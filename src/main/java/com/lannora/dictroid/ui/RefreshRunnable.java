/*
 * Runnable that makes the activity show its splash when run.
 */
package com.lannora.dictroid.ui;

class RefreshRunnable implements Runnable {

    final SearchActivity activity;

    RefreshRunnable(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showSplash();
    }

}
