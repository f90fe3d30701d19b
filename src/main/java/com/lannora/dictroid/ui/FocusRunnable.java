/*
 * Runnable that moves input focus to the activity's query text field when run.
 */
package com.lannora.dictroid.ui;

class FocusRunnable implements Runnable {

    final SearchActivity activity;

    FocusRunnable(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.queryEditText.requestFocus();
    }

}
