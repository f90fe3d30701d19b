package com.lannora.dictroid.framework;

import static org.junit.Assert.assertTrue;

import com.lannora.dictroid.host.AndroidHost;

/**
 * A client of the session service as the app's screens are: bound through ServiceBinder, handed
 * the session once it is ALIVE, and unbound through the callback it was given.
 */
final class BoundSession implements SessionCallbacks {

    volatile AppSessionService service;
    volatile int aliveCalls;
    volatile CharSequence request;
    private volatile ReadyCallback unbinder;

    static BoundSession bind(AndroidHost host) {
        BoundSession client = new BoundSession();
        assertTrue(ServiceBinder.bindService2(client, host.app()));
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

    void unbind() {
        unbinder.onComplete();
    }
}
