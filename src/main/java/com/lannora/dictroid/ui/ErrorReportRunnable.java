/*
 * Shows the database error dialog for a subject whose data is unavailable; SubjectCheckCallback
 * posts it through the facade's handler. The dialog receives the exception and the database file
 * that StarredDatabase.ensureDbFile returns for the subject code and preferences.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.framework.AppFacade;
import com.lannora.dictroid.framework.StarredDatabase;
import com.lannora.dictroid.subject.AbstractSubject;

class ErrorReportRunnable implements Runnable {
    final SubjectCheckCallback callback;
    
    private final BrowseActivity activity;
    private final Exception ex;
    private final AbstractSubject dict;
    private final AppFacade facade;

    ErrorReportRunnable(SubjectCheckCallback callback,
            BrowseActivity activity, Exception ex,
            AbstractSubject dict, AppFacade facade) {
        this.callback = callback;
        this.activity = activity;
        this.ex = ex;
        this.dict = dict;
        this.facade = facade;
    }

    /** @see java.lang.Runnable#run() */
    @Override public void run() {
        // ex is whatever the poster passed in, in SubjectCheckCallback the value of
        // StarredDatabase.getLastError.
        new DialogHelper(activity).showDatabaseErrorDialog(ex,
                StarredDatabase.ensureDbFile(dict.getSubjectCode(),
                        facade.getAppConfig().prefs));
    }
}
