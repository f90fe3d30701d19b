/*
 * Routes the context's service calls for the app's own services through static bookkeeping:
 * running instances and their binders per component, the components that were started, and each
 * connection's bound or parked state. reset() clears all of it, and AndroidHost.newProcess() calls
 * it because Robolectric does not. onServiceConnected is posted to the main looper, so a bind
 * connects only once the host pumps that looper.
 */
package com.lannora.dictroid.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The host's service manager for the app's own services, as Android runs them: startService
 * creates the service and keeps it; bindService connects to a running service, or creates it
 * when BIND_AUTO_CREATE is given (a bind without it waits until the service is started); the
 * last unbind of a service nobody started destroys it. Intents for other apps' services go to
 * Robolectric's own handling.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostServices extends ShadowContextImpl {

    /**
     * One instance per component; create() reuses it, so starting and binding reach the same
     * service.
     */
    private static final Map<ComponentName, Service> running = new HashMap<>();
    private static final Set<ComponentName> started = new HashSet<>();
    /**
     * One binder per component, from the first onBind; later connections get the same binder.
     */
    private static final Map<ComponentName, IBinder> binders = new HashMap<>();
    /**
     * Each connection's component; binding the same connection again replaces its entry.
     */
    private static final Map<ServiceConnection, ComponentName> bound = new LinkedHashMap<>();
    /**
     * Binds made without BIND_AUTO_CREATE to a service not yet running, in bind order, connected
     * when startService runs that service.
     */
    private static final Map<ServiceConnection, Intent> waiting = new LinkedHashMap<>();

    @Resetter
    public static void reset() {
        running.clear();
        started.clear();
        binders.clear();
        bound.clear();
        waiting.clear();
    }

    /** The running instance of one of the app's services, or null. */
    public static <T extends Service> T running(Class<T> cls) {
        return cls.cast(running.get(new ComponentName(
                RuntimeEnvironment.getApplication(), cls)));
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName component = ownService(intent);
        if (component == null) return super.startService(intent);
        // The intent still goes to the superclass, which keeps Robolectric's own record of started
        // services.
        super.startService(intent);
        Service service = create(component, intent);
        started.add(component);
        // The start id is the count of distinct started components, not a per-service counter.
        service.onStartCommand(intent, 0, started.size());
        // Iterates a copy, because matching entries are removed inside the loop.
        for (Map.Entry<ServiceConnection, Intent> entry : new LinkedHashMap<>(waiting).entrySet()) {
            if (component.equals(ownService(entry.getValue()))) {
                waiting.remove(entry.getKey());
                connect(component, entry.getValue(), entry.getKey());
            }
        }
        return component;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = ownService(intent);
        if (component == null) return super.bindService(intent, connection, flags);
        // A bind from another thread is reposted to the main looper and reports success at once;
        // the real bind runs on the next pump.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Android creates and connects a service on the main thread, whichever thread binds.
            new Handler(Looper.getMainLooper()).post(() -> bindService(intent, connection, flags));
            return true;
        }
        // Without BIND_AUTO_CREATE the bind is parked rather than creating the service, and still
        // returns true.
        if (!running.containsKey(component) && (flags & Context.BIND_AUTO_CREATE) == 0) {
            waiting.put(connection, intent);
            return true;
        }
        create(component, intent);
        connect(component, intent, connection);
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        // Dropping a parked bind first means a connection unbound before its service starts is
        // never connected later.
        waiting.remove(connection);
        ComponentName component = bound.remove(connection);
        if (component == null) {
            super.unbindService(connection);
            return;
        }
        // Destroyed only when this was the component's last connection and it was never started; a
        // started service outlives every unbind.
        if (!bound.containsValue(component) && !started.contains(component)) {
            Service service = running.remove(component);
            binders.remove(component);
            // onUnbind then onDestroy, with an intent naming only the component.
            service.onUnbind(new Intent().setComponent(component));
            service.onDestroy();
        }
    }

    private static ComponentName ownService(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        // Resolved through the package manager, so a service counts as the app's own only if its
        // package matches the app's.
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null
                || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        return new ComponentName(app.getPackageName(), info.serviceInfo.name);
    }

    @SuppressWarnings("unchecked")
    private static Service create(ComponentName component, Intent intent) {
        Service service = running.get(component);
        if (service == null) {
            try {
                Class<? extends Service> cls =
                        (Class<? extends Service>) Class.forName(component.getClassName());
                // Built with the intent and onCreate called once, when the component is not
                // running yet.
                service = Robolectric.buildService(cls, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(component, service);
        }
        return service;
    }

    private static void connect(final ComponentName component, Intent intent,
                                final ServiceConnection connection) {
        bound.put(connection, component);
        IBinder binder = binders.get(component);
        if (binder == null) {
            // onBind runs once per running instance; the first connection's intent decides the
            // binder, and a recreated service is asked again.
            binder = running.get(component).onBind(intent);
            binders.put(component, binder);
        }
        final IBinder connected = binder;
        new Handler(Looper.getMainLooper()).post(() -> {
            // Delivered only if the connection is still bound to this component when the post
            // runs, so an unbind before the next pump cancels it.
            if (bound.get(connection) == component) {
                connection.onServiceConnected(component, connected);
            }
        });
    }
}
