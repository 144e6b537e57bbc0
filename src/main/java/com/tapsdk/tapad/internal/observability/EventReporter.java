package com.tapsdk.tapad.internal.observability;

import android.util.Log;

import java.util.Map;

/**
 * Ad lifecycle events (1 delivered, 4 reward requested from the foreground, 27 pooled ad removed)
 * with their parameters, written to the log.
 */
public final class EventReporter {
    public static void report(int event, Map<String, Object> params) {
        Log.i("DirichletEvent", event + " " + params);
    }
}
