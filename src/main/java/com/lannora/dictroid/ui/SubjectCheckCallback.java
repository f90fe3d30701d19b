/*
 * Session callback for ResultsBrowseHandler that checks each subject's manager before browsing the
 * handler's stored results. The first unavailable subject stops the check and posts an
 * ErrorReportRunnable carrying the last StarredDatabase error. If every subject is available, a
 * BrowseController takes over the ready callback.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.framework.AppFacade;
import com.lannora.dictroid.framework.ReadyCallback;
import com.lannora.dictroid.framework.SessionCallbacks;
import com.lannora.dictroid.framework.StarredDatabase;
import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.util.ErrorReporter;

import java.util.Collections;

class SubjectCheckCallback implements SessionCallbacks {
    
    private final BrowseActivity activity;
    final ResultsBrowseHandler handler;

    SubjectCheckCallback(ResultsBrowseHandler helper,
            BrowseActivity activity) {
        this.handler = helper;
        this.activity = activity;
    }

    @Override public void onRequest(CharSequence whoDunnit) {
        // A failed request is only logged, as browseContextError with the text under errMsg,
        // before the activity closes.
        ErrorReporter.logEventNoContext("browseContextError",
                Collections.singletonMap("errMsg",
                        String.valueOf(whoDunnit)));
        activity.finish();
    }

    @Override public void onAlive(AppFacade facade,
            ReadyCallback readyCallback) {
        for (AbstractSubject dict : facade.getSubjects()) {
            if (!dict.getManager().isAvailable()) {
                Exception ex = StarredDatabase.getLastError();
                // The dialog is posted to the facade's handler rather than shown directly from
                // this callback.
                facade.getHandler().post(new ErrorReportRunnable(
                        this, activity, ex, dict, facade));
                // Releases the session bind, as BrowseCallback does on its early exits.
                readyCallback.onComplete();
                return;
            }
        }
        BrowseController browseController = new BrowseController(
                activity, handler.results, facade, handler, readyCallback);
        activity.attachBrowseContext(browseController);
    }
    
}
