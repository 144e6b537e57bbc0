package com.tapsdk.tapad.group;

/**
 * The pool closed while holding the object, the core refused the load result carrying it, or the
 * core released it. The provider ad is destroyed on the main thread.
 */
public final class DestroyObjectTask implements Runnable {
    public final PooledObject object;

    public DestroyObjectTask(PooledObject object) {
        this.object = object;
    }

    @Override
    public void run() {
        MediationAutoPoolShell.destroyAd(object.target);
    }
}
