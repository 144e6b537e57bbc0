package com.tapsdk.tapad.group;

/**
 * The core released the object. The provider ad is destroyed on the main thread.
 */
public final class ReleaseTask implements Runnable {
    public final PooledObject object;

    public ReleaseTask(PooledObject object) {
        this.object = object;
    }

    @Override
    public void run() {
        MediationAutoPoolShell.destroyAd(object.target);
    }
}
