/*
 * Holds the Java-side state of one scheduler request and ends it at most once. SubmitRequestTask
 * fills the candidates and registers the executor in SchedulerNativeBridge.executors under its
 * handle. completeBatch and fail both go through end, which clears active, unregisters the
 * executor, releases every route and reschedules admission, so a later ending call returns early.
 * Completion hands the transferred candidates to the listener. Failure destroys them along with
 * the loaded ones.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.MediationCandidate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Java side of one native scheduler request, on the main thread: its routes by route id, the
 * loaded candidates by handle and the candidates transferred to the caller.
 */
final class RequestExecutor {
    /**
     * Native handle; end uses it as the key to unregister this executor from
     * SchedulerNativeBridge.executors.
     */
    final long handle;
    final long requestId;
    final int kind;
    final SchedulerRequestListener listener;
    /**
     * Cleared by end. completeBatch and fail return early once it is false, so the listener hears
     * at most one outcome.
     */
    boolean active = true;
    final HashMap<Long, SchedulerRoute> routes = new HashMap<>();
    final Candidates candidates = new Candidates();
    final Transfers transfers = new Transfers();

    RequestExecutor(long handle, long requestId, int kind, SchedulerRequestListener listener) {
        this.handle = handle;
        this.requestId = requestId;
        this.kind = kind;
        this.listener = listener;
    }

    static final class Candidates {
        /**
         * byHandle gives lookup by the candidate's handle string; entries keeps insertion order
         * for bulk destruction.
         */
        final HashMap<String, MediationCandidate> byHandle = new HashMap<>();
        final ArrayList<MediationCandidate> entries = new ArrayList<>();

        void add(MediationCandidate candidate) {
            byHandle.put(candidate.handle, candidate);
            entries.add(candidate);
        }
    }

    static final class Transfers {
        final ArrayList<MediationCandidate> items = new ArrayList<>();
    }

    /**
     * Builds a detail of the form stage:SimpleClassName, e.g. stage "load" with an
     * IllegalStateException gives "load:IllegalStateException".
     */
    static String describeFailure(String stage, Throwable t) {
        return stage + ":" + t.getClass().getSimpleName();
    }

    /**
     * Copies the scheduler's readiness and expiry onto the candidate; AdSessionWrapper.isValid
     * reads both.
     */
    static void applyCandidateState(MediationCandidate candidate, CandidateState state) {
        candidate.ready = state.ready;
        candidate.expiresAtMs = state.expiresAtMs;
    }

    /**
     * A terminal batch ends the request: the transferred candidates go to the listener, the rest
     * are destroyed and the native handle is released.
     */
    void completeBatch(Boolean terminal) {
        // A null or false flag counts as non-terminal; Boolean.TRUE.equals avoids unboxing a null.
        if (!Boolean.TRUE.equals(terminal) || !active) return;
        // end runs before any native call, so the executor is already inactive and unregistered
        // whatever those calls do.
        end();
        try {
            SchedulerNativeBridge.finishRequest(handle, requestId);
        } catch (Throwable ignored) {
        }
        // The transfers are copied before the loaded candidates are destroyed and the handle
        // released.
        List<MediationCandidate> winners = new ArrayList<>(transfers.items);
        SchedulerNativeBridge.destroyCandidates(candidates.entries);
        SchedulerNativeBridge.releaseHandle(handle);
        // An empty transfer list is reported as the failure detail no_fill instead of an empty
        // completion.
        if (winners.isEmpty()) {
            listener.onFailure("no_fill");
        } else {
            listener.onComplete(winners);
        }
    }

    void fail(String detail) {
        if (!active) return;
        end();
        try {
            // Failure calls cancelRequest where completion calls finishRequest; errors are ignored
            // so destruction and release still run.
            SchedulerNativeBridge.cancelRequest(handle, requestId);
        } catch (Throwable ignored) {
        }
        SchedulerNativeBridge.destroyCandidates(candidates.entries);
        // Unlike completion, the transferred candidates are destroyed too, because no listener
        // receives them.
        SchedulerNativeBridge.destroyCandidates(transfers.items);
        SchedulerNativeBridge.releaseHandle(handle);
        listener.onFailure(detail);
    }

    private void end() {
        active = false;
        SchedulerNativeBridge.executors.remove(handle);
        for (SchedulerRoute route : routes.values()) {
            route.release();
        }
        SchedulerNativeBridge.rescheduleAdmission();
    }
}
