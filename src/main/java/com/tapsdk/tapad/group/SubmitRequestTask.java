/*
 * Runs one request's start sequence. If onStart or the native start throws, or the start returns
 * null, the request ends through executor.fail with start_failed.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.MediationCandidate;

/**
 * Starts a submitted request on the main thread: registers its executor and routes, starts it
 * natively, arms the admission deadline and drains what is ready.
 */
final class SubmitRequestTask implements Runnable {
    final SchedulerRequestListener listener;
    final long owner;
    final long requestId;
    final RequestSnapshot snapshot;
    final int kind;

    SubmitRequestTask(SchedulerRequestListener listener, long owner, long requestId, int deadlineMs,
                      RequestSnapshot snapshot, int kind) {
        this.listener = listener;
        this.owner = owner;
        this.requestId = requestId;
        this.snapshot = snapshot;
        this.kind = kind;
    }

    @Override
    public void run() {
        RequestExecutor executor = new RequestExecutor(owner, requestId, kind, listener);
        for (MediationCandidate candidate : snapshot.candidates) {
            executor.candidates.add(candidate);
        }
        // Registered before onStart and the native start, so the executor can be found under its
        // owner handle while they run, and fail can unregister it.
        SchedulerNativeBridge.executors.put(owner, executor);
        byte[] started = null;
        try {
            listener.onStart(executor);
            started = SchedulerNativeBridge.startRequest(owner, requestId);
        } catch (Throwable ignored) {
        }
        // A null here covers both a thrown exception and a native start that returned nothing.
        if (started == null) {
            executor.fail("start_failed");
            return;
        }
        // Admission is rescheduled and ready requests are drained only after a successful start.
        SchedulerNativeBridge.rescheduleAdmission();
        SchedulerNativeBridge.drainReadyRequests();
    }
}
