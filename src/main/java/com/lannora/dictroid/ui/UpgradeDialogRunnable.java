/*
 * Shows the default upgrade dialog through the given dialog helper when run, so showing it can be
 * posted as a later task.
 */
package com.lannora.dictroid.ui;

class UpgradeDialogRunnable implements Runnable {

    final SearchActivity activity;

    private final DialogHelper dialogHelper;

    UpgradeDialogRunnable(SearchActivity activity, DialogHelper dialogHelper) {
        this.activity = activity;
        this.dialogHelper = dialogHelper;
    }

    @Override
    public void run() {
        dialogHelper.showDefaultUpgradeDialog();
    }

}
