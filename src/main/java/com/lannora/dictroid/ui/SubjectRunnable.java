/*
 * Runnable holding one BuiltInDict; running it asks the settings, reached through the activity's
 * searchContext, to check the purchase of that dictionary for the activity.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.manager.BuiltInDict;

class SubjectRunnable implements Runnable {

    final SearchActivity activity;

    private final BuiltInDict subject;

    SubjectRunnable(SearchActivity activity, BuiltInDict subject) {
        this.activity = activity;
        this.subject = subject;
    }

    @Override
    public void run() {
        activity.searchContext.getSessionManager().getSettings()
                .checkPurchase(this.subject,
                        activity);
    }

}
