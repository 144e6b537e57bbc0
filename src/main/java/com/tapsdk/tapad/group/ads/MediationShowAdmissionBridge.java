package com.tapsdk.tapad.group.ads;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Show leases staged from the scheduler's transfer commands: each allows showCount shows.
 */
public final class MediationShowAdmissionBridge {
    private static final AtomicLong leaseIds = new AtomicLong();
    private static final ConcurrentHashMap<Long, AtomicInteger> remaining = new ConcurrentHashMap<>();

    /**
     * Returns the staged lease, or 0 for no owner, no batch or no shows.
     */
    public static long stageShowLease(long owner, byte[] batch, long showKey, int showCount) {
        if (owner == 0 || batch == null || batch.length == 0 || showCount <= 0) return 0;
        long lease = leaseIds.incrementAndGet();
        remaining.put(lease, new AtomicInteger(showCount));
        return lease;
    }

    public static void releaseShowLease(long lease) {
        remaining.remove(lease);
    }

    public static boolean hasShows(long lease) {
        AtomicInteger left = remaining.get(lease);
        return left != null && left.get() > 0;
    }

    /**
     * Takes one show from the lease; false when the lease is unknown or used up.
     */
    public static boolean admitShow(long lease) {
        AtomicInteger left = remaining.get(lease);
        return left != null && left.getAndDecrement() > 0;
    }
}
