/*
 * Drains the scheduler's ready requests each time it is run.
 */
package com.tapsdk.tapad.group;

final class DrainTask implements Runnable {
    @Override
    public void run() {
        SchedulerNativeBridge.drainReadyRequests();
    }
}
