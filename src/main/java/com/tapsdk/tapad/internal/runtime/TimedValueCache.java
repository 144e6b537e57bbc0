package com.tapsdk.tapad.internal.runtime;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * One cached value with its load time. A load is started by acquire, which hands out a nonzero key
 * only when no value younger than the ttl is held and no other load is running (a load older than
 * the ttl is given up); complete stores a value only for the key of the running load, so loads
 * from before a clear are dropped. Guarded by the instance's monitor.
 */
public final class TimedValueCache {
    private static final AtomicLong KEYS = new AtomicLong();

    public Object value;
    private boolean loaded;
    private long loadedAt;
    private long pendingKey;
    private long pendingSince;

    public synchronized long acquire(long ttl) {
        long now = SystemClock.elapsedRealtime();
        if (loaded && now - loadedAt < ttl) return 0L;
        if (pendingKey != 0L && now - pendingSince < ttl) return 0L;
        pendingSince = now;
        pendingKey = KEYS.incrementAndGet();
        return pendingKey;
    }

    public synchronized void complete(long key, Object result) {
        if (key == 0L || key != pendingKey) return;
        pendingKey = 0L;
        value = result;
        loaded = true;
        loadedAt = SystemClock.elapsedRealtime();
    }

    public synchronized void clear() {
        value = null;
        loaded = false;
        pendingKey = 0L;
    }

    public synchronized Object getValue() {
        return value;
    }

    /**
     * Returns the held value, loading it first when it is missing or expired. Nothing is loaded
     * unless allowed says so, and a value loaded after allowed turned false is not kept.
     */
    public Object getOrLoad(BooleanSupplier allowed, long ttl, Supplier<?> loader) {
        if (!allowed.getAsBoolean()) return null;
        long key = acquire(ttl);
        if (key == 0L) return getValue();
        Object result = null;
        try {
            result = loader.get();
        } finally {
            if (allowed.getAsBoolean()) complete(key, result);
            else clear();
        }
        return getValue();
    }
}
