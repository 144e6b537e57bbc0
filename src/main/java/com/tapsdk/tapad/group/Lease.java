package com.tapsdk.tapad.group;

/**
 * A pooled object handed to one caller until the core acknowledges its end.
 */
public final class Lease {
    public final MediationPool pool;
    public final long handle;
    public final long leaseId;
    public final long refreshIntervalMs;

    public Lease(MediationPool pool, long handle, long leaseId, long refreshIntervalMs) {
        this.pool = pool;
        this.handle = handle;
        this.leaseId = leaseId;
        this.refreshIntervalMs = refreshIntervalMs;
    }
}
