/*
 * Gives each OkHttp call a MetricsEventListener when its request tag is a CallMetrics, and a
 * listener that records nothing otherwise.
 */
package com.tapsdk.tapad.internal.runtime;

public final class EventListenerFactory implements okhttp3.EventListener.Factory {

    @Override
    public final okhttp3.EventListener create(okhttp3.Call call) {
        Object tag = call.request().tag();
        if (tag instanceof CallMetrics) {
            return new MetricsEventListener((CallMetrics) tag);
        }
        return new NoopEventListener();
    }
}
