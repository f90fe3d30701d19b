/*
 * Browse handler over results that already exist. Binding uses SubjectCheckCallback, which checks
 * every subject's availability before browsing the stored source. It reports the given rank as its
 * kind, and it is never single.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.framework.AppFacade;
import com.lannora.dictroid.framework.ServiceBinder;
import com.lannora.dictroid.framework.SessionCallbacks;
import com.lannora.dictroid.results.ResultSource;

/** Browse helper over an already available result source. */
class ResultsBrowseHandler extends BrowseHelper {
    final ResultSource results;
    private final int rank;

    /**
     * results is returned as is from getTarget, with no load step here.
     */
    ResultsBrowseHandler(ResultSource results, int rank) {
        this.results = results;
        this.rank = rank;
    }

    @Override
    public void attach(AppController controller, BrowseActivity activity) {
        SessionCallbacks callbacks = new SubjectCheckCallback(this, activity);
        ServiceBinder.bindSession(callbacks, controller.appContext);
    }

    @Override
    public ResultSource getTarget(AppFacade facade) {
        return results;
    }

    @Override
    public int getKind() {
        return rank;
    }

    @Override
    public boolean isSingle() {
        return false;
    }

}
