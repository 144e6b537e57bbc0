package com.tapsdk.tapad.group.ads;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A loaded ad the scheduler ranks and hands over. The scheduler names it by its handle.
 */
public abstract class MediationCandidate implements ReleasableSession {
    private static final AtomicLong handles = new AtomicLong();

    public final String handle = "candidate-" + handles.incrementAndGet();
    /** Show lease bound by the scheduler's transfer command; 0 while none is bound. */
    public final AtomicLong showLease = new AtomicLong();
    /** Set from the scheduler's candidate state: ready, and the elapsedRealtime expiry (0: none). */
    public volatile boolean ready;
    public volatile long expiresAtMs;

    public abstract void destroy();

    @Override
    public final void release() {
        destroy();
    }
}
