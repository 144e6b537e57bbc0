package com.tapsdk.tapad.group;

/**
 * The core refused the load result carrying the object. The provider ad is destroyed on the main thread.
 */
public final class DiscardObjectTask implements Runnable {
    public final PooledObject object;

    public DiscardObjectTask(PooledObject object) {
        this.object = object;
    }

    @Override
    public void run() {
        MediationAutoPoolShell.destroyAd(object.target);
    }
}
