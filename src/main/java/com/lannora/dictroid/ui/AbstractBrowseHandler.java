package com.lannora.dictroid.ui;

import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.framework.ServiceBinder;
import com.lannora.dictroid.framework.SessionCallbacks;

/** Browse helper that binds to the service before resolving its target. */
abstract class AbstractBrowseHandler extends BrowseHelper {
    
    /**
     * Binds to the service first. getTarget runs only once BrowseCallback gets a live facade, so
     * subclasses may do query work there.
     */
    @Override
    void attach(AppController controller, BrowseActivity activity) {
        SessionCallbacks callbacks = new BrowseCallback(this, activity);
        ServiceBinder.bindSession(
                callbacks, controller.appContext);
    }

}
