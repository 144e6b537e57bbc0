package com.tapsdk.tapad.group.ads;

import android.os.SystemClock;

import com.tapsdk.tapad.group.adapter.AdapterSession;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An adapter session as a scheduler candidate.
 */
public final class AdSessionWrapper extends MediationCandidate {
    public final AdapterSession session;
    private final AtomicBoolean destroyed = new AtomicBoolean();

    private AdSessionWrapper(AdapterSession session) {
        this.session = session;
    }

    public static AdSessionWrapper wrap(AdapterSession session) {
        if (session == null) throw new IllegalArgumentException("null session");
        return new AdSessionWrapper(session);
    }

    /**
     * Valid while ready, not destroyed or expired, and with a show left on its lease.
     */
    public boolean isValid() {
        long expiresAt = expiresAtMs;
        return ready && !destroyed.get() && MediationShowAdmissionBridge.hasShows(showLease.get())
                && (expiresAt <= 0 || SystemClock.elapsedRealtime() < expiresAt)
                && session.isValid();
    }

    /**
     * Takes one show from the lease the scheduler bound to this candidate.
     */
    public boolean admitShow() {
        return isValid() && MediationShowAdmissionBridge.admitShow(showLease.get());
    }

    public Map<String, Object> getExtraInfo() {
        Map<String, Object> extras = session.getExtraInfo();
        return extras == null ? Collections.emptyMap() : extras;
    }

    @Override
    public void destroy() {
        if (!destroyed.compareAndSet(false, true)) return;
        MediationShowAdmissionBridge.releaseShowLease(showLease.getAndSet(0));
        session.destroy();
    }
}
