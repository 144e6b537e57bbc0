/*
 * Bridges Java request handling to a native scheduler through static native methods and
 * main-thread Handler posts. Requests are begun and submitted here, with the candidate list and
 * load batch copied into a snapshot before a task carries them to the main thread.
 * drainReadyRequests pulls ready batches one owner at a time and passes each to dispatchBatch.
 * dispatchBatch decodes and checks every command, claims the batch from native, runs the commands
 * against that owner's RequestExecutor and settles the outcome back to native. Admission deadlines
 * and failures are polled through one reusable deadline task and a bounded failure drain.
 */
package com.tapsdk.tapad.group;

import android.os.SystemClock;

import com.tapsdk.tapad.group.ads.MediationCandidate;
import com.tapsdk.tapad.group.ads.MediationShowAdmissionBridge;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.runtime.mediation.SchedulerCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

abstract class SchedulerNativeBridge {
    /**
     * Caps how many batches one drain call dispatches; any remaining work goes to a reposted
     * drainTask.
     */
    private static final int MAX_BATCHES_PER_DRAIN = 4096;

    /**
     * Executors keyed by native owner handle; an owner with no entry makes reportFailure a no-op
     * and ends a drain.
     */
    public static final HashMap<Long, RequestExecutor> executors = new HashMap<>();
    /**
     * One shared instance, so rescheduleAdmission can cancel the pending post with removeCallbacks
     * before posting a new one.
     */
    public static final AdmissionDeadlineTask deadlineTask = new AdmissionDeadlineTask();
    public static final DrainTask drainTask = new DrainTask();
    /**
     * Uptime deadline currently posted for deadlineTask, or 0 when none is pending.
     */
    public static long admissionDeadline;
    /**
     * True for the length of a drain; a nested call made while a batch is dispatched returns at
     * once.
     */
    public static boolean draining;

    /**
     * 创建原生调度请求并返回其句柄；失败时返回 0。
     */
    public static long beginRequest(byte[] nativeRequest) {
        // Accepts 1 to 65536 bytes; an empty or larger request, or any throw from native, yields
        // the 0 failure handle.
        if (nativeRequest.length == 0 || nativeRequest.length > 65536) {
            return 0;
        }
        try {
            return nativeBegin(nativeRequest);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static void submitRequest(long owner, long requestId,
                              int deadlineMs, int requestKind, List<MediationCandidate> candidates, byte[] loadBatch,
                              SchedulerRequestListener listener) {
        // Bad ids or deadlines never reach native; a nonzero owner still gets a RejectRequestTask
        // on the main thread, while owner 0 is dropped.
        if (owner == 0 || requestId <= 0 || deadlineMs <= 0) {
            if (owner != 0) {
                postToMain(new RejectRequestTask(owner));
            }
            return;
        }
        RequestSnapshot snapshot = null;
        boolean invalid;
        try {
            int candidateCount = candidates == null ? 0 : candidates.size();
            // Limits: requestKind 1 to 4, at most 1024 candidates, a load batch of at most 1056000
            // bytes; a null batch becomes an empty array and a null list an empty list.
            invalid = requestKind < 1
                    || requestKind > 4
                    || candidateCount < 0
                    || candidateCount > 1024
                    || (loadBatch != null && loadBatch.length > 1056000);
            if (!invalid) {
                List<MediationCandidate> candidatesCopy = candidates == null
                        ? Collections.emptyList()
                        : Collections.unmodifiableList(new ArrayList<>(candidates));
                byte[] loadBatchCopy = loadBatch == null ? new byte[0] : loadBatch.clone();
                // The copy is checked against the size read earlier, so a list that changed
                // between the two reads is rejected rather than submitted in part.
                if (candidatesCopy.size() != candidateCount || candidatesCopy.size() > 1024) {
                    invalid = true;
                } else {
                    snapshot = new RequestSnapshot(candidatesCopy, loadBatchCopy);
                }
            }
        } catch (Throwable ignored) {
            // Any throw while sizing or copying rejects the request the same way.
            invalid = true;
        }
        if (invalid) {
            postToMain(new RejectRequestTask(owner));
            return;
        }
        // snapshot is set on this path; if the submit task cannot be posted, no task will own the
        // copied candidates, so they are destroyed here.
        if (!postToMain(new SubmitRequestTask(listener, owner, requestId, deadlineMs, snapshot, requestKind))) {
            destroyCandidates(snapshot.candidates);
        }
    }

    public static void cancelCallback(Runnable callback) {
        if (callback == null) {
            return;
        }
        try {
            MainHandlerHolder.handler.removeCallbacks(callback);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each destroy runs in its own try so one failure does not stop the rest; null entries are
     * skipped.
     */
    public static void destroyCandidates(List<MediationCandidate> candidates) {
        for (MediationCandidate candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            try {
                candidate.destroy();
            } catch (Throwable ignored) {
            }
        }
    }

    public static byte[] startRequest(long owner, long accountId) {
        return nativeStart(owner, accountId);
    }

    public static void releaseHandle(long owner) {
        // Release normally runs as a main-thread task; only when posting fails is the native
        // handle released directly on the calling thread.
        if (owner != 0 && !postToMain(new ReleaseHandleTask(owner))) {
            try {
                nativeRelease(owner);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * 投递到主线程；投递失败时返回 false。
     */
    public static boolean postToMain(Runnable task) {
        try {
            return MainHandlerHolder.handler.post(task);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static byte[] finishRequest(long owner, long requestId) {
        // Passes kind 1 with the request id; cancelRequest passes the same kind with the account
        // id.
        return nativeFinish(owner, 1, requestId);
    }

    public static void confirmCandidates(long owner, int kind, int count) {
        nativeConfirmCandidateHandles(owner, kind, count);
    }

    public static void admissionTick(long owner) {
        nativeAdmissionTick(owner);
    }

    public static byte[] loadAdapterFact(long owner, long ownerIdentity, int ownerKind,
                                  int kind, long value, byte[] metadata) {
        return nativeAdapterLoadFact(owner, ownerIdentity, ownerKind, kind, value, metadata);
    }

    public static byte[] cancelRequest(long owner, long accountId) {
        return nativeCancel(owner, 1, accountId);
    }

    /**
     * Native takes the batch first, then the count of commands that ran.
     */
    public static boolean settleExecution(long owner, int commandCount, boolean success, byte[] batch) {
        return nativeSettleExecution(owner, batch, commandCount, success);
    }

    public static void reportFailure(long owner, String detail) {
        RequestExecutor executor = executors.get(owner);
        if (executor != null) {
            executor.fail(detail);
        }
    }

    /**
     * 允许原生事件多次触发 drain；重复唤醒不得并发处理。
     */
    public static void drainReadyRequests() {
        if (draining) {
            return;
        }
        draining = true;
        // overflow stays true only if the loop runs the full MAX_BATCHES_PER_DRAIN batches; each
        // early return skips the repost, since code after the finally block is not reached.
        boolean overflow = true;
        try {
            int batches = 0;
            while (batches < MAX_BATCHES_PER_DRAIN) {
                long owner = nativeNextReadyRequest();
                if (owner == 0) {
                    return;
                }
                // A ready owner with no executor ends this drain; its batch is not taken.
                if (executors.get(owner) == null) {
                    return;
                }
                // A null batch or a failed dispatch also ends the drain, leaving later owners for
                // a later drain call.
                byte[] batch = nativeTakeReadyBatch(owner);
                if (batch == null || !dispatchBatch(owner, batch)) {
                    return;
                }
                batches += 1;
            }
            // 达到单次上限后仍有待处理请求时，再投递一次 drain。
            if (nativeNextReadyRequest() == 0) {
                overflow = false;
            }
        } catch (Throwable ignored) {
            // A throw ends the drain without a repost.
            overflow = false;
        } finally {
            draining = false;
        }
        if (overflow) {
            postToMain(drainTask);
        }
    }

    /**
     * 把一个 Scheduler 批次译码、执行并结算。
     */
    public static boolean dispatchBatch(long owner, byte[] batchBytes) {
        // Returns true only when the drain may go on: empty and settled batches return true, claim
        // 2 returns whether the executor is still active, and each failure path returns false.
        RequestExecutor executor = executors.get(owner);
        if (executor == null) {
            reportFailure(owner, "missing_executor");
            return false;
        }
        if (!executor.active) {
            return false;
        }
        DecodedBatch batch = null;
        // The whole batch is decoded and checked before anything runs, so a bad command anywhere
        // leaves the batch unclaimed and fails the executor with decode_failed.
        decode:
        {
            List<SchedulerCommand> commands;
            try {
                commands = SchedulerCommand.decodeAll(batchBytes);
            } catch (Throwable ignored) {
                break decode;
            }
            ArrayList<BatchItem> items = new ArrayList<>(commands.size());
            Boolean terminal = null;
            for (SchedulerCommand command : commands) {
                int type = command.type;
                byte[] payload = command.payload();
                // Fields are little-endian at fixed offsets; e.g. bytes 01 00 at offset 6 of a
                // type 9 payload read as 1, so terminal becomes true.
                ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                if (type == 9) {
                    if (payload.length != 24) {
                        break decode;
                    }
                    // With several type 9 commands the last one sets terminal; with none it stays
                    // null.
                    terminal = (buffer.getShort(6) & 0xffff) == 1;
                    items.add(new BatchItem(command, 0L, 0L, null));
                } else if (type == 6 || type == 7) {
                    if (payload.length != 52) {
                        break decode;
                    }
                    // The int is masked to an unsigned route id, e.g. bytes FF FF FF FF read as -1
                    // and become 4294967295.
                    long routeId = buffer.getInt(8) & 0xffffffffL;
                    CandidateState state = new CandidateState(type == 6,
                            buffer.getInt(16) & 0xffffffffL,
                            buffer.getLong(20),
                            buffer.getLong(28),
                            buffer.getLong(36),
                            buffer.getShort(44) & 0xffff);
                    items.add(new BatchItem(command, routeId, 0L, state));
                } else {
                    // Only types 2, 3, 5 and 8 are accepted here, each with a 24-byte payload.
                    if ((type != 2 && type != 3 && type != 8 && type != 5) || payload.length != 24) {
                        break decode;
                    }
                    long routeId = buffer.getInt(8) & 0xffffffffL;
                    long argument = buffer.getLong(16);
                    items.add(new BatchItem(command, routeId, argument, null));
                }
            }
            batch = new DecodedBatch(items, terminal);
        }
        if (batch == null) {
            executor.fail("decode_failed");
            return false;
        }
        // An empty command list returns true without claiming or settling.
        if (batch.items.isEmpty()) {
            return true;
        }
        int claim;
        try {
            // The claim and the later settlement both pass the same batch bytes that were decoded.
            claim = nativeClaimExecution(executor.handle, batchBytes);
        } catch (Throwable t) {
            executor.fail(RequestExecutor.describeFailure("claim_failed", t));
            return false;
        }
        if (claim != 1 && claim != 2) {
            executor.fail("claim_rejected:" + claim);
            return false;
        }
        // Claim 2 runs no commands and only completes the batch with the decoded terminal flag.
        if (claim == 2) {
            executor.completeBatch(batch.terminal);
            return executor.active;
        }
        // processed counts commands that finished, so a failed settlement reports how many ran
        // before the throw.
        int processed = 0;
        try {
            for (BatchItem item : batch.items) {
                SchedulerCommand command = item.command;
                int type = command.type;
                if (type == 9) {
                    SdkDiagnostics.emit(SdkDiagnostics.Event.SCHEDULER_TERMINAL, executor.handle, 0, 0L, 0L,
                            ByteBuffer.wrap(command.payload()).order(ByteOrder.LITTLE_ENDIAN).getShort(8) & 0xffff);
                } else if (type == 2) {
                    // Route commands look up the route by decoded route id; type 2 passes the
                    // decoded 64-bit argument, type 3 passes only the token.
                    SchedulerRoute route = executor.routes.get(item.routeId);
                    if (route == null) {
                        throw new IllegalStateException("missing scheduler route");
                    }
                    ((LoadRoute) route).deliverValue(command.token, item.argument);
                } else if (type == 3) {
                    SchedulerRoute route = executor.routes.get(item.routeId);
                    if (route == null) {
                        throw new IllegalStateException("missing scheduler route");
                    }
                    ((LoadRoute) route).deliverSignal(command.token);
                } else if (type == 6 || type == 7) {
                    // Types 6 and 7 apply the pre-decoded CandidateState, whose first flag is true
                    // for type 6.
                    String handle = command.candidateHandle;
                    MediationCandidate candidate = handle == null
                            ? null
                            : executor.candidates.byHandle.get(handle);
                    CandidateState state = item.candidateState;
                    if (candidate == null || state == null) {
                        throw new IllegalStateException("missing scheduler candidate");
                    }
                    RequestExecutor.applyCandidateState(candidate, state);
                } else if (type == 8) {
                    String handle = command.candidateHandle;
                    MediationCandidate candidate = handle == null
                            ? null
                            : executor.candidates.byHandle.get(handle);
                    if (candidate == null) {
                        throw new IllegalStateException("missing transfer candidate");
                    }
                    // The show lease is staged first and bound only if showCount is positive and
                    // the candidate holds no lease yet (showLease 0); otherwise the staged lease
                    // is released before the throw.
                    long showLease = MediationShowAdmissionBridge.stageShowLease(
                            executor.handle, batchBytes, command.showKey, command.showCount);
                    if (showLease == 0) {
                        throw new IllegalStateException("show lease stage failed");
                    }
                    if (command.showCount <= 0
                            || !candidate.showLease.compareAndSet(0L, showLease)) {
                        MediationShowAdmissionBridge.releaseShowLease(showLease);
                        throw new IllegalStateException("mediation show lease bind failed");
                    }
                    // Rechecks that the handle still maps to this candidate after the native
                    // calls, before moving it out of the pool.
                    if (handle == null || executor.candidates.byHandle.get(handle) != candidate) {
                        throw new IllegalStateException("candidate handle changed");
                    }
                    // The candidate leaves both the handle map and the entry list and joins
                    // transfers, so a later type 5 or 8 command for that handle fails as missing.
                    executor.candidates.byHandle.remove(handle);
                    executor.candidates.entries.remove(candidate);
                    executor.transfers.items.add(candidate);
                } else if (type == 5) {
                    String handle = command.candidateHandle;
                    MediationCandidate candidate = handle == null
                            ? null
                            : executor.candidates.byHandle.get(handle);
                    if (candidate == null) {
                        throw new IllegalStateException("missing destroy candidate");
                    }
                    // destroy runs before removal, and the handle is checked again afterwards in
                    // case the map changed during destroy.
                    candidate.destroy();
                    if (handle == null || executor.candidates.byHandle.get(handle) != candidate) {
                        throw new IllegalStateException("candidate handle changed");
                    }
                    executor.candidates.byHandle.remove(handle);
                    executor.candidates.entries.remove(candidate);
                } else {
                    throw new IllegalStateException("unknown scheduler command");
                }
                processed += 1;
            }
            boolean settled = false;
            try {
                // A settle that throws counts as rejected.
                settled = settleExecution(executor.handle, processed, true, batchBytes);
            } catch (Throwable ignored) {
            }
            if (!settled) {
                executor.fail("settlement_rejected");
                return false;
            }
            executor.completeBatch(batch.terminal);
            return true;
        } catch (Throwable t) {
            try {
                // The failure settlement reports the commands that ran before the throw; its own
                // errors are ignored so fail still runs.
                settleExecution(executor.handle, processed, false, batchBytes);
            } catch (Throwable ignored) {
            }
            executor.fail(RequestExecutor.describeFailure("command_failed", t));
            return false;
        }
    }

    public static void rescheduleAdmission() {
        // A native error reads as 0, which cancels any posted deadline task.
        long deadline = 0;
        try {
            deadline = nativeNextAdmissionDeadline();
        } catch (Throwable ignored) {
        }
        if (deadline == admissionDeadline) {
            return;
        }
        try {
            MainHandlerHolder.handler.removeCallbacks(deadlineTask);
            admissionDeadline = 0;
            if (deadline > 0) {
                admissionDeadline = deadline;
                // The deadline shares the SystemClock.uptimeMillis base of postAtTime; past
                // deadlines are clamped to now, e.g. deadline 1000 at uptime 1500 posts for 1500.
                MainHandlerHolder.handler.postAtTime(deadlineTask, Math.max(deadline, SystemClock.uptimeMillis()));
            }
        } catch (Throwable ignored) {
            // The cache is cleared on error so the next call with the same deadline posts again.
            admissionDeadline = 0;
        }
    }

    public static void drainAdmissionFailures() {
        // At most 64 failures per call; a 0 owner or a native throw stops early.
        for (int i = 0; i < 64; ++i) {
            long owner;
            try {
                owner = nativeTakeAdmissionFailure();
            } catch (Throwable ignored) {
                return;
            }
            if (owner == 0) return;
            reportFailure(owner, "admission_failed");
        }
    }

    /**
     * Returns the task when posted, for later use with cancelCallback; a nonpositive deadline or a
     * failed post returns null.
     */
    public static Runnable scheduleAt(Runnable task, long deadline) {
        if (deadline <= 0) {
            return null;
        }
        try {
            if (MainHandlerHolder.handler.postAtTime(
                    task, Math.max(deadline, SystemClock.uptimeMillis()))) {
                return task;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * A returned owner of 0 is treated by the code above as no owner.
     */
    private static native long nativeBegin(byte[] nativeRequest);

    private static native byte[] nativeStart(long owner, long requestIdentity);

    private static native byte[] nativeFinish(long owner, int kind, long identity);

    private static native boolean nativeConfirmCandidateHandles(long owner, int kind, int count);

    private static native byte[] nativeAdapterLoadFact(long owner, long ownerIdentity,
                                                       int ownerKind, int kind, long value, byte[] metadata);

    private static native boolean nativeAdmissionTick(long owner);

    private static native long nativeNextAdmissionDeadline();

    private static native long nativeNextReadyRequest();

    private static native byte[] nativeTakeReadyBatch(long owner);

    private static native int nativeClaimExecution(long owner, byte[] expectedBatch);

    private static native boolean nativeSettleExecution(long owner, byte[] expectedBatch,
                                                        int commandCount, boolean success);

    private static native byte[] nativeCancel(long owner, int kind, long identity);

    /**
     * Package-visible, unlike the other natives, so other classes in the package can release a
     * handle directly.
     */
    static native boolean nativeRelease(long owner);

    private static native long nativeTakeAdmissionFailure();
}
