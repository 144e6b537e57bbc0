package com.tapsdk.tapad.group;

/**
 * A request refused before it started: native is told it is canceled and its handle is released.
 */
final class RejectRequestTask implements Runnable {
    final long owner;

    RejectRequestTask(long owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            SchedulerNativeBridge.cancelRequest(owner, 0L);
        } catch (Throwable ignored) {
        }
        SchedulerNativeBridge.releaseHandle(owner);
    }
}
