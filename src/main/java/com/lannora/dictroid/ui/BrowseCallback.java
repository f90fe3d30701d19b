/*
 * Session callback for browse handlers that find their target only after the session is bound. A
 * failed request or a failed target lookup goes to the activity's context-failure handling. No
 * target shows a no-matches toast and closes the screen, and a found target is handed to a new
 * BrowseController.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.framework.AppFacade;
import com.lannora.dictroid.framework.ReadyCallback;
import com.lannora.dictroid.framework.SessionCallbacks;
import com.lannora.dictroid.results.ResultSource;
import com.lannora.hanping.app.R;

class BrowseCallback implements SessionCallbacks {
    
    private final BrowseActivity activity;
    final AbstractBrowseHandler handler;

    BrowseCallback(AbstractBrowseHandler handler, BrowseActivity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    @Override public void onRequest(CharSequence whoDunnit) {
        // The request text becomes the message of a RuntimeException passed to the activity.
        activity.handleContextFailure(new RuntimeException(
                String.valueOf(whoDunnit)));
    }

    @Override public void onAlive(AppFacade facade,
            ReadyCallback readyCallback) {
        ResultSource target;
        try {
            target = handler.getTarget(facade);
        } catch (RuntimeException err) {
            activity.handleContextFailure(err);
            readyCallback.onComplete();
            return;
        }
        // On the error and empty paths readyCallback is completed here; on success it goes to
        // BrowseController instead.
        if (target == null) {
            facade.getAppConfig().showToastRes(R.string.no_matches);
            activity.finish();
            readyCallback.onComplete();
        } else {
            BrowseController browseController = new BrowseController(
                    activity, target, facade, handler, readyCallback);
            activity.attachBrowseContext(browseController);
        }
    }
    
}
