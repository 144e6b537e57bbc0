/*
 * Exercises MediationAutoPoolShell directly: how it applies batches of core commands to a pool,
 * how it acks lease events, and how a failed send closes a pool. Shell and pool state is touched
 * only inside runOnRuntime blocks. Each test therefore writes results into arrays or fields inside
 * the block, sets a done flag, and checks them after await on the test thread. Caller callbacks
 * can arrive after the block ends, so their lists are awaited separately.
 */
package com.tapsdk.tapad.group;

import static com.tapsdk.tapad.group.AdTestSupport.await;
import static com.tapsdk.tapad.group.AdTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shell's handling of core commands, and the lease rules it keeps with the core. */
@RunWith(RobolectricTestRunner.class)
public class PoolShellTest {
    /**
     * Taken from a fresh AdLoader on a freshly started runtime, so each test has its own shell.
     */
    private MediationAutoPoolShell shell;

    /** Records what a waiting caller hears; binds keep the provider and lease. */
    static final class Caller implements BannerLoadCallback {
        final List<String> seen = new CopyOnWriteArrayList<>();
        /**
         * Volatile because onBind runs off the test thread while the test polls lease in await.
         */
        volatile Object provider;
        volatile Lease lease;

        @Override
        public void onBind(Object provider, Lease lease) {
            this.provider = provider;
            this.lease = lease;
        }

        @Override
        public void onFail(int code, String detail) {
            seen.add(code + ":" + detail);
        }
    }

    @Before
    public void setUp() {
        Activity activity = AdTestSupport.startRuntime();
        shell = new AdLoader(activity).shell;
    }

    private static JSONArray commands(String... json) throws Exception {
        JSONArray out = new JSONArray();
        for (String command : json) out.put(new JSONObject(command));
        return out;
    }

    @Test
    public void commandsBindOneCallbackAndEndRequestsAsTheCoreSays() throws Exception {
        // Token 0 binds nothing, and token 7 takes first, the only callback passed. Token 8 then
        // finds none left, hence the null asserted for bound[1].
        JSONArray opened = commands("{kind:request_opened,request_token:0}",
                "{kind:request_opened,request_token:7}", "{kind:request_opened,request_token:8}");
        // Handle 99 was never given to the pool, so this deliver to token 7 ends first with code
        // 200004.
        JSONArray deliver = commands("{kind:deliver,request_token:7,handle:99,lease_id:5}");
        // Three terminal forms: canceled ends quietly, no_fill gives 200003, and a public error
        // code is passed on as is with its message.
        JSONArray terminals = commands("{kind:terminal,request_token:9,outcome:canceled}",
                "{kind:terminal,request_token:10,outcome:no_fill}",
                "{kind:terminal,request_token:11,public_error_code:7,public_error_message:''}");
        // Both wakes name the same deadline, 900000 ms.
        JSONArray wakes = commands("{kind:wake,at_ms:900000}", "{kind:wake,at_ms:900000}");
        Caller first = new Caller();
        Caller canceled = new Caller();
        Caller terminal = new Caller();
        Caller silent = new Caller();
        // One-element arrays carry values out of the lambda, which can capture only effectively
        // final locals.
        MediationPool[] opens = new MediationPool[1];
        Object[] bound = new Object[2];
        AtomicBoolean done = new AtomicBoolean();
        MediationAutoPoolShell.runOnRuntime(() -> {
            MediationPool pool = opens[0] = shell.openPool("interstitial", request(2001), true);
            // Only the first request_opened with a positive token binds the pending callback.
            shell.processCommands(pool, opened, first);
            bound[0] = pool.callbacks.get(7L);
            bound[1] = pool.callbacks.get(8L);
            // A deliver of an object the pool does not hold gives the caller the expired-ad error.
            shell.processCommands(pool, deliver, null);
            pool.callbacks.put(9L, canceled);
            pool.callbacks.put(10L, terminal);
            pool.callbacks.put(11L, silent);
            shell.processCommands(pool, terminals, null);
            // Two wakes for one deadline schedule one timeout.
            shell.processCommands(pool, wakes, null);
            done.set(true);
        });
        await(done::get);
        MediationPool pool = opens[0];
        assertSame(first, bound[0]);
        assertNull(bound[1]);
        // The repeated deadline left a single timeout entry.
        assertEquals(1, pool.timeouts.size());
        await(() -> !first.seen.isEmpty() && !terminal.seen.isEmpty() && !silent.seen.isEmpty());
        assertEquals("[200004:广告已失效]", first.seen.toString());
        assertEquals("[200003:无填充]", terminal.seen.toString());
        assertEquals("[7:]", silent.seen.toString());
        assertTrue(canceled.seen.isEmpty());
        // Each terminal and the deliver removed its callback, the canceled one included.
        assertTrue(pool.callbacks.isEmpty());
    }

    @Test
    public void leasesAreAckedOnlyWhileCurrentAndEndOnClose() throws Exception {
        Caller caller = new Caller();
        // completeLoad hands caller the provider and a lease; the lease's pool is read back from
        // the lease.
        MediationAutoPoolShell.runOnRuntime(() ->
                shell.completeLoad(shell.openPool("interstitial", request(2002), true), request(2002), caller));
        await(() -> caller.lease != null);
        Lease lease = caller.lease;
        MediationPool pool = lease.pool;
        boolean[] acks = new boolean[5];
        AtomicBoolean done = new AtomicBoolean();
        MediationAutoPoolShell.runOnRuntime(() -> {
            // An event with leaseId + 1 is refused. The same lease's shown is acked and leaves it
            // current, and the first close is acked and ends it, so a second close is refused.
            acks[0] = shell.sendLeaseEvent(pool, lease.handle, lease.leaseId + 1, "shown", true);
            acks[1] = shell.sendLeaseEvent(pool, lease.handle, lease.leaseId, "shown", true);
            acks[2] = MediationAutoPoolShell.isLeaseCurrent(shell, lease);
            acks[3] = shell.sendLeaseEvent(pool, lease.handle, lease.leaseId, "close", false);
            acks[4] = shell.sendLeaseEvent(pool, lease.handle, lease.leaseId, "close", false);
            done.set(true);
        });
        await(done::get);
        // After the close, the pool no longer holds the object.
        assertTrue(pool.objects.isEmpty());
        assertFalse("another lease id is not acked", acks[0]);
        assertTrue("shown is acked and keeps the lease", acks[1] && acks[2]);
        assertTrue(acks[3]);
        assertFalse("a closed lease is gone", acks[4] || MediationAutoPoolShell.isLeaseCurrent(shell, lease));
        // The core released the consumed ad, and the shell destroyed it.
        await(() -> !MediationAutoPoolShell.isAdValid(caller.provider));
    }

    @Test
    public void closingCodesCloseThePoolAndFailItsCallers() throws Exception {
        MediationPool[] pools = new MediationPool[2];
        Caller waiting = new Caller();
        boolean[] sent = {true};
        AtomicBoolean done = new AtomicBoolean();
        MediationAutoPoolShell.runOnRuntime(() -> {
            MediationPool open = pools[0] = shell.openPool("reward", request(2003), true);
            // A pool built by hand rather than opened through the shell, sharing the opened pool's
            // module; the core does not know it, so sending command 9 to it fails.
            MediationPool unknown = pools[1] = new MediationPool(new PoolKey(2003, "banner"), 424242, open.wasmModule);
            unknown.callbacks.put(1L, waiting);
            // The failing send returns false, closes that pool and fails its waiting caller with
            // no fill.
            sent[0] = shell.trySendCommand(unknown, 9, new JSONObject(), null);
            done.set(true);
        });
        await(done::get);
        MediationPool open = pools[0];
        MediationPool unknown = pools[1];
        assertFalse(sent[0]);
        assertTrue(unknown.closed.get());
        await(() -> !waiting.seen.isEmpty());
        assertEquals("[200003:无填充]", waiting.seen.toString());
        // Closing is per pool: the pool opened through the shell stays open.
        assertFalse(open.closed.get());
    }
}
