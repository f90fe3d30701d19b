package com.lannora.dictroid.ui;

/**
 * Running this shows the default upgrade dialog from the given helper.
 */
class TaskRunnable implements Runnable {

    final SearchActivity activity;

    private final DialogHelper task;

    TaskRunnable(SearchActivity activity, DialogHelper task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void run() {
        task.showDefaultUpgradeDialog();
    }

}
