package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterSession;

/**
 * Receives the adapter's raw session and passes it on wrapped; a session the factory cannot wrap
 * is destroyed and reported as a failure.
 */
public final class SessionLoadCallback implements AdapterLoadCallback {
    public final AdapterLoadCallback callback;
    public final SessionFactory factory;

    public SessionLoadCallback(AdapterLoadCallback callback, SessionFactory factory) {
        this.callback = callback;
        this.factory = factory;
    }

    @Override
    public void onLoaded(Object session) {
        Object wrapped;
        try {
            wrapped = session == null ? null : factory.create(session);
        } catch (RuntimeException e) {
            wrapped = null;
        }
        if (wrapped == null) {
            if (session instanceof AdapterSession) ((AdapterSession) session).destroy();
            callback.onFailed(-1, "adapter session unusable");
            return;
        }
        callback.onLoaded(wrapped);
    }

    @Override
    public void onFailed(int code, String message) {
        callback.onFailed(code, message);
    }
}
