package com.tapsdk.tapad.group;

import android.os.SystemClock;

import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.runtime.MediationTracker;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One run of DirichletSdk.init. It ends once: the first finish reaches the listener, later ones
 * are dropped. A positive timeout ends a stuck init with onInitFail. Ending drops the task's
 * MediationTracker session, so nothing more of it reaches the core.
 */
public final class InitTask {
    private static final AtomicLong lastTraceId = new AtomicLong();

    public final long traceId = lastTraceId.incrementAndGet();
    public final long startedAtMs = SystemClock.elapsedRealtime();
    public final long timeoutMs;
    public final AtomicBoolean done = new AtomicBoolean();
    private final DirichletSdk.InitListener listener;
    private final MainThreadPoster poster;
    private final Runnable timeout = () -> finish(false, -1, "SDK 初始化超时",
            SdkDiagnostics.Event.INIT_FAILURE);

    public InitTask(DirichletSdk.InitListener listener, long timeoutMs, MainThreadPoster poster) {
        this.listener = listener;
        this.timeoutMs = timeoutMs;
        this.poster = poster;
        if (timeoutMs > 0) {
            poster.postDelayed(timeout, timeoutMs);
        }
    }

    /** The event, when given, is emitted with the elapsed time and the code. */
    public void finish(boolean success, int code, String msg, SdkDiagnostics.Event event) {
        if (!done.compareAndSet(false, true)) {
            return;
        }
        poster.remove(timeout);
        MediationTracker.sessions.values().removeIf(session -> session.task == this);
        if (event != null) {
            SdkDiagnostics.emit(event, traceId, 0, SystemClock.elapsedRealtime() - startedAtMs,
                    timeoutMs, code);
        }
        if (listener == null) {
            return;
        }
        if (success) {
            listener.onInitSuccess();
        } else {
            listener.onInitFail(code, msg);
        }
    }
}
