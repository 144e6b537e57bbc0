/*
 * Feeds SchedulerNativeBridge hand-built byte batches and real requests. It checks what each
 * RequestExecutor reports to an Outcome listener, and that every finished request leaves the
 * executors map. begin packs a request as little-endian ints and gets an owner id from the bridge.
 * submit registers the Outcome, whose onStart installs one LoadRoute per route config under its
 * route key. Routes name adapter classes by string, so three kinds of name give three paths: one
 * that does not resolve fails, one that never answers stalls, and the interstitial adapter
 * succeeds.
 */
package com.tapsdk.tapad.group;

import static com.tapsdk.tapad.group.AdTestSupport.advance;
import static com.tapsdk.tapad.group.AdTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.ads.AdSessionWrapper;
import com.tapsdk.tapad.group.ads.MediationCandidate;
import com.tapsdk.tapad.standin.AdCoreStandIn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scheduler batches: malformed ones, the route waterfall, and the paths that fail a request. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerBatchTest {
    /**
     * Binary name of the nested interstitial adapter class; routes using it load and fill.
     */
    private static final String INTERSTITIAL = AdCoreStandIn.ADAPTER + "$InterstitialAd";
    private Context context;

    /** An adapter whose loads never answer. */
    static final class SilentAdapter implements AdapterInterstitialLoader {
        @Override
        public void load(Context context, AdapterInterstitialLoadRequest request, AdapterLoadCallback callback) {
        }
    }

    static final class Outcome implements SchedulerRequestListener {
        final Context context;
        final RouteConfig[] routes;
        final List<String> seen = new CopyOnWriteArrayList<>();
        volatile List<MediationCandidate> winners;
        /**
         * Owner id from begin, kept so each test can check that the executor is gone at the end.
         */
        long owner;

        Outcome(Context context, RouteConfig... routes) {
            this.context = context;
            this.routes = routes;
        }

        @Override
        public void onStart(RequestExecutor executor) {
            // Only routes given to the constructor are installed, so an Outcome built with none
            // leaves the request unrouted.
            for (RouteConfig route : routes) {
                executor.routes.put((long) route.routeKey,
                        new LoadRoute(executor, context, AdType.InterstitialAd, route, AdTestSupport.request(3001)));
            }
        }

        @Override
        public void onComplete(List<MediationCandidate> winners) {
            this.winners = winners;
            seen.add("complete");
        }

        @Override
        public void onFailure(String detail) {
            seen.add("failure:" + detail);
        }
    }

    @Before
    public void setUp() {
        context = AdTestSupport.startRuntime();
    }

    /**
     * A batch record is a 28-byte little-endian header: type (2), handle length (2), payload size
     * (4), token (8), show key (8) and show count (4). The handle bytes follow, then payloadSize
     * bytes left zero by allocate. So record(2, 1, null, 0, 0, 24) is 52 bytes.
     */
    static byte[] record(int type, long token, String handle, long showKey, int showCount, int payloadSize) {
        byte[] h = handle == null ? new byte[0] : handle.getBytes();
        return ByteBuffer.allocate(28 + h.length + payloadSize).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) type).putShort((short) h.length).putInt(payloadSize).putLong(token)
                .putLong(showKey).putInt(showCount).put(h).array();
    }

    static RouteConfig route(int key, String adapter) throws Exception {
        return RouteConfig.fromJson(key, new JSONObject().put("id", "cb-" + key).put("adapter", adapter),
                1, false, false, 0, null);
    }

    static long begin(RouteConfig... routes) {
        // The request is the ints 2 and 10000, the route count, then each route key; with two
        // routes that is 12 + 8 = 20 bytes.
        ByteBuffer request = ByteBuffer.allocate(12 + 4 * routes.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(2).putInt(10000).putInt(routes.length);
        for (RouteConfig route : routes) request.putInt(route.routeKey);
        return SchedulerNativeBridge.beginRequest(request.array());
    }

    static Outcome submit(Outcome outcome, RouteConfig... routes) {
        outcome.owner = begin(routes);
        assertTrue(outcome.owner != 0);
        SchedulerNativeBridge.submitRequest(outcome.owner, 1, 10000, 2, null, null, outcome);
        return outcome;
    }

    @Test
    public void malformedBatchesFailTheExecutorBeforeAnythingIsClaimed() throws Exception {
        // A record running past the end of the batch, and a payload of the wrong size for its type.
        byte[] load = record(2, 1, null, 0, 0, 24);
        // The first batch is the 52-byte load record less one byte. The second declares a 20-byte
        // payload for type 2, where the first record uses 24.
        for (byte[] batch : new byte[][] {Arrays.copyOf(load, load.length - 1), record(2, 1, null, 0, 0, 20)}) {
            Outcome outcome = new Outcome(context);
            long owner = begin(route(1, INTERSTITIAL));
            // The executor is put in by hand without submit, so no route is installed and only
            // decoding is exercised.
            SchedulerNativeBridge.executors.put(owner, new RequestExecutor(owner, 1, 2, outcome));
            // The bad batch makes dispatchBatch return false, the listener hear decode_failed, and
            // the owner's executor be removed.
            assertFalse(SchedulerNativeBridge.dispatchBatch(owner, batch));
            assertEquals("[failure:decode_failed]", outcome.seen.toString());
            assertFalse(SchedulerNativeBridge.executors.containsKey(owner));
        }
    }

    @Test
    public void routesLoadInOrderUntilOneHandsItsCandidateOver() throws Exception {
        // Route 1 names a class that does not exist, so its load fails and route 2 is tried next.
        // The winner's track id therefore starts with route 2's id, cb-2-.
        Outcome outcome = submit(new Outcome(context, route(1, "no.such.Adapter"), route(2, INTERSTITIAL)),
                route(1, "no.such.Adapter"), route(2, INTERSTITIAL));
        await(() -> !outcome.seen.isEmpty());
        assertEquals("[complete]", outcome.seen.toString());
        AdSessionWrapper winner = (AdSessionWrapper) outcome.winners.get(0);
        assertTrue(winner.getExtraInfo().get("track_id").toString().startsWith("cb-2-"));
        // The hand-over gave the candidate a show lease.
        assertTrue(winner.isValid() && winner.showLease.get() != 0);
        assertFalse(SchedulerNativeBridge.executors.containsKey(outcome.owner));
    }

    @Test
    public void requestsFailOnMissingRoutesNoFillAndAdmissionDeadline() throws Exception {
        // The request lists route 5 but this Outcome installs no route, which ends as
        // command_failed with IllegalStateException.
        Outcome unrouted = submit(new Outcome(context), route(5, INTERSTITIAL));
        Outcome noFill = submit(new Outcome(context, route(1, "no.such.Adapter")), route(1, "no.such.Adapter"));
        String silent = SilentAdapter.class.getName();
        // The silent adapter never calls back, so only advancing the clock by 10000 ms ends this
        // request, as admission_failed.
        Outcome stalled = submit(new Outcome(context, route(3, silent)), route(3, silent));
        await(() -> !unrouted.seen.isEmpty() && !noFill.seen.isEmpty());
        assertEquals("[failure:command_failed:IllegalStateException]", unrouted.seen.toString());
        assertEquals("[failure:no_fill]", noFill.seen.toString());
        // Not failed yet: no time has passed on the looper clock.
        assertTrue(stalled.seen.isEmpty());
        advance(10000);
        await(() -> !stalled.seen.isEmpty());
        assertEquals("[failure:admission_failed]", stalled.seen.toString());
        // Success and each failure path all remove the executor for their owner.
        for (Outcome outcome : new Outcome[] {unrouted, noFill, stalled}) {
            assertFalse(SchedulerNativeBridge.executors.containsKey(outcome.owner));
        }
    }
}
