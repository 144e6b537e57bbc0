package com.tapsdk.tapad.group;

import java.util.ArrayList;

/**
 * Runs at the scheduler's next admission deadline: ticks every request, fails those whose
 * admission ran out, then re-arms for the next deadline and drains what became ready.
 */
final class AdmissionDeadlineTask implements Runnable {
    @Override
    public void run() {
        // This post has run, so none is pending any more.
        SchedulerNativeBridge.admissionDeadline = 0;
        for (long owner : new ArrayList<>(SchedulerNativeBridge.executors.keySet())) {
            try {
                SchedulerNativeBridge.admissionTick(owner);
            } catch (Throwable ignored) {
            }
        }
        SchedulerNativeBridge.drainAdmissionFailures();
        SchedulerNativeBridge.rescheduleAdmission();
        SchedulerNativeBridge.drainReadyRequests();
    }
}
