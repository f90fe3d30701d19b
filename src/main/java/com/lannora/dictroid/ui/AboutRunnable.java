/*
 * Sets the AboutActivity flag that a restart is needed, then asks DictionaryManager to install
 * from the activity's update URI using its framework helper.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.manager.DictionaryManager;

class AboutRunnable implements Runnable {
    final AboutActivity activity;
    
    AboutRunnable(AboutActivity activity) {
        this.activity = activity;
    }

    /** @see java.lang.Runnable#run() */
    @Override public void run() {
        AboutActivity.restartNeeded = true;
        DictionaryManager.requestInstall(
                activity.updateUri, null, activity.frameworkHelper);
    }
}
