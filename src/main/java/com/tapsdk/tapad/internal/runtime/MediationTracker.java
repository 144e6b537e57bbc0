package com.tapsdk.tapad.internal.runtime;

import android.os.SystemClock;

import com.tapsdk.tapad.group.InitTask;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Init sessions on the core by slot id. The core reports success per accepted step: after origin
 * initialisation the session goes on to prepare-load, after that the init succeeds. The first
 * failure ends the session with its code.
 */
public final class MediationTracker {
    public static final Map<Integer, MediationSession> sessions = new ConcurrentHashMap<>();
    private static final AtomicInteger lastSlotId = new AtomicInteger();

    /** Opens a session for the task and returns its slot id; an ended task keeps none. */
    public static int open(InitTask task, DirichletRuntime runtime, JSONObject params) {
        int slotId = lastSlotId.incrementAndGet();
        sessions.put(slotId, new MediationSession(task, runtime, params));
        if (task.done.get()) {
            sessions.remove(slotId);
        }
        return slotId;
    }

    public static void recordEvent(SdkDiagnostics.Event event, int slotId, MediationSession session,
                                   long value) {
        SdkDiagnostics.emit(event, session.task.traceId, slotId,
                SystemClock.elapsedRealtime() - session.task.startedAtMs, value, 0);
    }

    public static void reportFailure(int slotId, int code, String reason, Throwable t) {
        MediationSession session = sessions.remove(slotId);
        if (session != null) {
            session.task.finish(false, code, t == null ? reason : reason + ": " + t,
                    SdkDiagnostics.Event.INIT_FAILURE);
        }
    }

    /** Called by the core after it accepted a step of the session. */
    public static void reportSuccess(int slotId) {
        MediationSession session = sessions.get(slotId);
        if (session == null) {
            return;
        }
        if (session.task.done.get()) {
            // Already ended (timed out): nothing more to do for it.
            sessions.remove(slotId);
        } else if (!session.originAccepted) {
            session.originAccepted = true;
            session.runtime.loadModule("core",
                    new PrepareLoadTask(session.runtime, session.params, slotId));
        } else {
            sessions.remove(slotId);
            session.task.finish(true, 0, null, null);
        }
    }
}
