package com.lannora.dictroid.ui;

/**
 * Running this clears the activity's search history.
 */
class CloseRunnable implements Runnable {

    final SearchActivity activity;

    CloseRunnable(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.historyMgr.clear();
    }

}
