/*
 * Passes the outcome of session binding back to DictroidContentProvider. A request id goes into
 * the shared array, or the facade and session go into the provider's fields, and either way any
 * thread waiting on sessionLock is woken.
 */
package com.lannora.dictroid.subject.zh;

import com.lannora.dictroid.framework.AppFacade;
import com.lannora.dictroid.framework.ReadyCallback;
import com.lannora.dictroid.framework.SessionCallbacks;

class ProviderCallback implements SessionCallbacks {
    final DictroidContentProvider provider;

    private final CharSequence[] result;

    ProviderCallback(DictroidContentProvider provider, CharSequence[] result) {
        this.provider = provider;
        this.result = result;
    }

    @Override
    public void onRequest(CharSequence requestTypeId) {
        // Any non-null value here makes the waiting provider throw.
        result[0] = requestTypeId;
        synchronized (provider.sessionLock) {
            provider.sessionLock.notifyAll();
        }
    }

    @Override
    public void onAlive(AppFacade appFacade, ReadyCallback subjectSession) {
        synchronized (provider.sessionLock) {
            provider.appFacade = appFacade;
            provider.subjectSession = subjectSession;
            provider.sessionLock.notifyAll();
        }
    }
}
