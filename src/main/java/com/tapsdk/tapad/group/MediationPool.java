/*
 * The shell-side state of one core pool. The three long-keyed maps are concurrent, so several
 * threads can register and remove entries at once. closed and nextObjectId are atomics for the
 * same reason.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.internal.runtime.WasmModule;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The shell's side of one core pool: waiting callbacks by request token, pooled objects and
 * leases by handle, and wake timeouts by deadline.
 */
public final class MediationPool {
    public final PoolKey key;
    public final long corePoolId;
    public final WasmModule wasmModule;
    /**
     * Set when the pool closes; objects it still holds then are destroyed through
     * DestroyObjectTask.
     */
    public final AtomicBoolean closed = new AtomicBoolean();
    /**
     * An atomic counter, so ids drawn on different threads never collide.
     */
    public final AtomicLong nextObjectId = new AtomicLong();
    public final ConcurrentHashMap<Long, Runnable> timeouts = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, BannerLoadCallback> callbacks = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, PooledObject> objects = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, Lease> leases = new ConcurrentHashMap<>();
    /**
     * Holds targets weakly, so being listed does not keep a target from garbage collection.
     */
    public final ArrayList<ObjectRef> references = new ArrayList<>();

    public MediationPool(PoolKey key, long corePoolId, WasmModule wasmModule) {
        this.key = key;
        this.corePoolId = corePoolId;
        this.wasmModule = wasmModule;
    }
}
