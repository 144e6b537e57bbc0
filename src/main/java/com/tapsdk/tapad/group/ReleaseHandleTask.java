/*
 * Unregisters the owner's request executor from the bridge's map, then releases the owner's native
 * handle.
 */
package com.tapsdk.tapad.group;

final class ReleaseHandleTask implements Runnable {
    final long owner;

    ReleaseHandleTask(long owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        SchedulerNativeBridge.executors.remove(owner);
        // A failing native release is swallowed, so this task never throws on the thread that runs
        // it.
        try {
            SchedulerNativeBridge.nativeRelease(owner);
        } catch (Throwable ignored) {
        }
    }
}
