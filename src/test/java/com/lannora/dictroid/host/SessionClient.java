package com.lannora.dictroid.host;

import static org.junit.Assert.assertTrue;

import com.lannora.dictroid.framework.AppFacade;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.framework.ReadyCallback;
import com.lannora.dictroid.framework.ServiceBinder;
import com.lannora.dictroid.framework.SessionCallbacks;

/**
 * A client of the app's session service as the app's screens are: bound through ServiceBinder,
 * handed the session once it is ALIVE, and unbound through the callback it was given.
 */
public final class SessionClient implements SessionCallbacks {

    public volatile AppSessionService service;
    public volatile int aliveCalls;
    public volatile CharSequence request;
    private volatile ReadyCallback unbinder;

    /** Binds the session service, without waiting for it. */
    public static SessionClient connect(AndroidHost host) {
        SessionClient client = new SessionClient();
        assertTrue(ServiceBinder.bindSession(client, host.app()));
        return client;
    }

    /** Binds the session service and waits until the session is alive. */
    public static SessionClient bind(AndroidHost host) {
        SessionClient client = connect(host);
        assertTrue("session not alive", host.runUntil(() -> client.service != null, 30000));
        return client;
    }

    @Override
    public void onAlive(AppFacade session, ReadyCallback onComplete) {
        aliveCalls++;
        unbinder = onComplete;
        service = (AppSessionService) session;
    }

    @Override
    public void onRequest(CharSequence newSearchableRequest) {
        request = newSearchableRequest;
    }

    public void unbind() {
        unbinder.onComplete();
    }
}
