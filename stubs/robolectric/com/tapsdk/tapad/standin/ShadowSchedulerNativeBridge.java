// Stand-in for the native ad scheduler behind SchedulerNativeBridge. A request (begun with LE
// kind, deadline ms, route count and route ids) loads its routes in order: each ready batch asks
// one route to load (type 2); a loaded fact readies its candidate (type 6), hands it over with a
// one-show lease (type 8) and ends the request (type 9); a failed fact moves to the next route, or
// ends with no fill after the last. A request still open at its deadline fails admission. Batches
// use SchedulerCommand's record format.
package com.tapsdk.tapad.standin;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.tapsdk.tapad.group.SchedulerNativeBridge", isInAndroidSdk = false)
public class ShadowSchedulerNativeBridge {
    /** How long a handed-over candidate stays valid. */
    static final long CANDIDATE_TTL_MS = 30 * 60 * 1000L;

    static final class Request {
        final int[] routes;
        final int deadlineMs;
        long deadline;
        boolean started;
        boolean ended;
        int next;
        long token;
        byte[] ready;
        byte[] taken;

        Request(int[] routes, int deadlineMs) {
            this.routes = routes;
            this.deadlineMs = deadlineMs;
        }
    }

    private static final LinkedHashMap<Long, Request> requests = new LinkedHashMap<>();
    private static final ArrayDeque<Long> admissionFailures = new ArrayDeque<>();
    private static long ids;

    @Implementation
    protected static synchronized long nativeBegin(byte[] nativeRequest) {
        ByteBuffer in = ByteBuffer.wrap(nativeRequest).order(ByteOrder.LITTLE_ENDIAN);
        if (in.remaining() < 12) return 0;
        in.getInt();
        int deadlineMs = in.getInt();
        int count = in.getInt();
        if (count <= 0 || deadlineMs <= 0 || in.remaining() != 4L * count) return 0;
        int[] routes = new int[count];
        for (int i = 0; i < count; i++) routes[i] = in.getInt();
        long owner = ++ids;
        requests.put(owner, new Request(routes, deadlineMs));
        return owner;
    }

    @Implementation
    protected static synchronized byte[] nativeStart(long owner, long requestIdentity) {
        Request r = requests.get(owner);
        if (r == null || r.started) return null;
        r.started = true;
        r.deadline = SystemClock.uptimeMillis() + r.deadlineMs;
        loadNextRoute(r);
        return status(0);
    }

    @Implementation
    protected static synchronized long nativeNextReadyRequest() {
        for (java.util.Map.Entry<Long, Request> e : requests.entrySet()) {
            Request r = e.getValue();
            if (r.ready != null && r.taken == null && !r.ended) return e.getKey();
        }
        return 0;
    }

    @Implementation
    protected static synchronized byte[] nativeTakeReadyBatch(long owner) {
        Request r = requests.get(owner);
        if (r == null || r.ready == null) return null;
        r.taken = r.ready;
        r.ready = null;
        return r.taken;
    }

    @Implementation
    protected static synchronized int nativeClaimExecution(long owner, byte[] expectedBatch) {
        Request r = requests.get(owner);
        return r != null && !r.ended && Arrays.equals(r.taken, expectedBatch) ? 1 : 0;
    }

    @Implementation
    protected static synchronized boolean nativeSettleExecution(long owner, byte[] expectedBatch, int commandCount,
                                                                boolean success) {
        Request r = requests.get(owner);
        if (r == null || !Arrays.equals(r.taken, expectedBatch)) return false;
        r.taken = null;
        if (!success) r.ended = true;
        return true;
    }

    @Implementation
    protected static synchronized byte[] nativeAdapterLoadFact(long owner, long ownerIdentity, int ownerKind,
                                                               int kind, long value, byte[] metadata) {
        Request r = requests.get(owner);
        if (r == null || r.ended || ownerKind != 1 || ownerIdentity == 0 || ownerIdentity != r.token) return null;
        r.token = 0;
        if (kind == 1) {
            String handle = new String(metadata, StandardCharsets.UTF_8);
            int route = r.routes[r.next - 1];
            ByteBuffer state = payload(52).putInt(8, route).putInt(16, 1).putLong(20, 0L)
                    .putLong(28, SystemClock.elapsedRealtime())
                    .putLong(36, SystemClock.elapsedRealtime() + CANDIDATE_TTL_MS).putShort(44, (short) 0);
            r.ready = batch(record(6, 0, handle, 0, 0, state),
                    record(8, 0, handle, ownerIdentity, 1, payload(24).putInt(8, route)),
                    terminal(0));
        } else {
            loadNextRoute(r);
        }
        return status(kind);
    }

    @Implementation
    protected static synchronized boolean nativeConfirmCandidateHandles(long owner, int kind, int count) {
        return requests.containsKey(owner);
    }

    @Implementation
    protected static synchronized byte[] nativeFinish(long owner, int kind, long identity) {
        return end(owner);
    }

    @Implementation
    protected static synchronized byte[] nativeCancel(long owner, int kind, long identity) {
        return end(owner);
    }

    @Implementation
    protected static synchronized boolean nativeRelease(long owner) {
        return requests.remove(owner) != null;
    }

    @Implementation
    protected static synchronized long nativeNextAdmissionDeadline() {
        long next = 0;
        for (Request r : requests.values()) {
            if (r.started && !r.ended && (next == 0 || r.deadline < next)) next = r.deadline;
        }
        return next;
    }

    @Implementation
    protected static synchronized boolean nativeAdmissionTick(long owner) {
        Request r = requests.get(owner);
        if (r == null) return false;
        if (r.started && !r.ended && SystemClock.uptimeMillis() >= r.deadline) {
            r.ended = true;
            admissionFailures.add(owner);
        }
        return true;
    }

    @Implementation
    protected static synchronized long nativeTakeAdmissionFailure() {
        Long owner = admissionFailures.poll();
        return owner == null ? 0 : owner;
    }

    private static byte[] end(long owner) {
        Request r = requests.get(owner);
        if (r == null) return null;
        r.ended = true;
        return status(0);
    }

    private static void loadNextRoute(Request r) {
        if (r.next < r.routes.length) {
            r.token = ++ids;
            int route = r.routes[r.next++];
            r.ready = batch(record(2, r.token, null, 0, 0, payload(24).putInt(8, route).putLong(16, r.next)));
        } else {
            r.ready = batch(terminal(2));
        }
    }

    private static byte[] status(int code) {
        return new byte[] {(byte) code};
    }

    private static ByteBuffer payload(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] terminal(int status) {
        return record(9, 0, null, 0, 0, payload(24).putShort(6, (short) 1).putShort(8, (short) status));
    }

    private static byte[] record(int type, long token, String handle, long showKey, int showCount, ByteBuffer payload) {
        byte[] h = handle == null ? new byte[0] : handle.getBytes(StandardCharsets.UTF_8);
        byte[] p = payload.array();
        return payload(28 + h.length + p.length).putShort((short) type).putShort((short) h.length)
                .putInt(p.length).putLong(token).putLong(showKey).putInt(showCount).put(h).put(p).array();
    }

    private static byte[] batch(byte[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] record : records) out.write(record, 0, record.length);
        return out.toByteArray();
    }
}
