package com.tapsdk.tapad.group;

/**
 * Hands a delivered object to its waiting callback on the main thread. A lease that is no longer
 * current, or an ad that is no longer valid, is evicted and the caller gets the expired-ad error;
 * a callback that refuses the bind gives the lease back.
 */
public final class DeliverTask implements Runnable {
    public final MediationAutoPoolShell shell;
    public final MediationPool pool;
    public final long handle;
    public final Lease lease;
    public final BannerLoadCallback callback;
    public final PooledObject object;
    public final long leaseId;

    public DeliverTask(MediationAutoPoolShell shell, MediationPool pool, long handle, Lease lease, long requestToken,
                       BannerLoadCallback callback, PooledObject object, long leaseId) {
        this.shell = shell;
        this.pool = pool;
        this.handle = handle;
        this.lease = lease;
        this.callback = callback;
        this.object = object;
        this.leaseId = leaseId;
    }

    @Override
    public void run() {
        if (!MediationAutoPoolShell.isLeaseCurrent(shell, lease) || !MediationAutoPoolShell.isAdValid(object.target)) {
            shell.ackLeaseThen(pool, handle, leaseId, "evict", false, null);
            callback.onFail(200004, "广告已失效");
            return;
        }
        try {
            callback.onBind(object.target, lease);
        } catch (RuntimeException refused) {
            shell.ackLeaseThen(pool, handle, leaseId, "release", true, null);
        }
    }
}
