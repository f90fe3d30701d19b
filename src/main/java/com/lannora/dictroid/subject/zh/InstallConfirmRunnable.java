/*
 * Runs when the download prompt is confirmed and shows the no-internet dialog with a
 * FetchAudioDetailsRunnable to run from it, sharing this DialogHelper.
 */
package com.lannora.dictroid.subject.zh;

import com.lannora.dictroid.ui.DialogHelper;

class InstallConfirmRunnable implements Runnable {

    final AudioInstallManager manager;

    private final DialogHelper dialog;

    InstallConfirmRunnable(AudioInstallManager manager, DialogHelper dialog) {
        this.manager = manager;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.showNoInternetDialog(new FetchAudioDetailsRunnable(this, dialog));
    }
}
