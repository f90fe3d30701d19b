package com.lannora.dictroid.ui;

/**
 * Running this closes the activity's history manager.
 */
class CloseRunnable implements Runnable {

    final SearchActivity activity;

    CloseRunnable(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.historyMgr.close();
    }

}
