/*
 * Writes one debug log line per milestone event, carrying trace, slot, elapsed time, a value and a
 * code, but only after setEnabled(true), since the flag starts false.
 */
package com.tapsdk.tapad.internal.observability;

import android.util.Log;

/**
 * Debug-time trace of init and scheduler milestones, logged only while enabled (the config's
 * debug flag).
 */
public final class SdkDiagnostics {
    private static final String TAG = "TapAdDiagnostics";
    /**
     * Volatile so that a setEnabled call on one thread is seen by emitters on other threads.
     */
    private static volatile boolean enabled;

    public enum Event {
        CORE_DISPATCH, MODULE_READY, INIT_FAILURE, INIT_IO_START, SCHEDULER_TERMINAL
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void emit(Event event, long traceId, int slotId, long elapsedMs, long value,
                            int code) {
        if (enabled) {
            Log.d(TAG, event + " trace=" + traceId + " slot=" + slotId + " elapsed=" + elapsedMs
                    + " value=" + value + " code=" + code);
        }
    }
}
