/*
 * Checks DirichletSdk.init end to end: argument checks, the core's acceptance or refusal, global
 * settings and the init timeout. Every result is reported through one listener, which records it
 * with a flag for whether it ran on the main thread. Results arrive asynchronously, so each test
 * drives the main looper with await until something appears. It then checks the list and, where
 * relevant, that MediationTracker holds no session once init has ended. The timeout test blocks
 * the runtime thread with a latch so init cannot progress, then moves the looper clock by the
 * config's initTimeoutMs.
 */
package com.tapsdk.tapad.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.os.Looper;

import com.tapsdk.tapad.internal.platform.DeviceInfoProvider;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationTracker;
import com.tapsdk.tapad.internal.runtime.RuntimeLoader;
import com.tapsdk.tapad.standin.InitCoreStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DirichletSdkTest {
    /**
     * A 64-character media key, long enough to pass the key check that rejects the value short.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final DirichletSdk.InitListener listener = new DirichletSdk.InitListener() {
        @Override
        public void onInitSuccess() {
            // Records whether the success callback ran on the main looper; the first test expects
            // true.
            results.add("success main=" + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        public void onInitFail(int code, String message) {
            results.add(code + " " + message);
        }
    };

    private static DirichletAdConfig config(long mediaId, String key, DirichletAdCustomController c) {
        return new DirichletAdConfig.Builder().withMediaId(mediaId).withMediaName("demo")
                .withMediaKey(key).withCustomController(c).build();
    }

    // Bounded by count: System time here is Robolectric's, which idle() does not move.
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Same bound as AdTestSupport.await, 2000 rounds of 5 ms, but without an assertion, so
        // each test checks the outcome itself.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle after the loop delivers a result posted during the last sleep before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initSucceedsOnMainThreadAfterCoreAccepted() throws Exception {
        // A proxy controller that answers true for every interface method and forwards Object
        // methods to the test instance. The test then checks that DeviceInfoProvider keeps this
        // very object.
        DirichletAdCustomController controller =
                (DirichletAdCustomController) java.lang.reflect.Proxy.newProxyInstance(
                        getClass().getClassLoader(), new Class<?>[]{DirichletAdCustomController.class},
                        (proxy, method, args) -> method.getDeclaringClass() == Object.class
                                ? method.invoke(this, args) : true);
        DirichletSdk.init(app, config(42L, KEY, controller), listener);
        await(() -> !results.isEmpty());
        assertEquals(Arrays.asList("success main=true"), results);
        assertSame(controller, DeviceInfoProvider.customController);
        assertTrue(MediationTracker.sessions.isEmpty());
    }

    @Test
    public void mediaGlobalSettingsReachTheCoreAndAreKept() throws Exception {
        // A setting put before init survives a later init. The second init, with media id 43,
        // sends both channel and age, so settings accumulate rather than being replaced.
        DirichletSdk.putMediaGlobalSettings("channel", "taptap");
        DirichletSdk.init(app, config(42L, KEY, null), listener);
        await(() -> !results.isEmpty());
        DirichletSdk.putMediaGlobalSettings("age", "18");
        DirichletSdk.init(app, config(43L, KEY, null), listener);
        await(() -> results.size() == 2);
        // lastOriginParams holds the JSON of the latest init that reached the core; here that is
        // the second one, media id 43.
        JSONObject params = new JSONObject(InitCoreStandIn.lastOriginParams);
        assertEquals(43L, params.getLong("media_id"));
        JSONObject settings = params.getJSONObject("media_global_settings");
        assertEquals("taptap", settings.getString("channel"));
        assertEquals("18", settings.getString("age"));
    }

    @Test
    public void checkArgsFailuresReachListenerOnMainThread() {
        // Three bad calls: a ContextWrapper instead of the Application, no config, and a too-short
        // key. None reports synchronously, since results is still empty before the idle. All three
        // are posted to the main looper and come out in call order.
        DirichletSdk.init(new ContextWrapper(app), config(42L, KEY, null), listener);
        DirichletSdk.init(app, null, listener);
        DirichletSdk.init(app, config(42L, "short", null), listener);
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("-1 context 不合法，请输入 Application", "-1 config 不能为空",
                "-1 mediaKey 不合法"), results);
    }

    @Test
    public void coreRefusalGivesItsCode() throws Exception {
        // Media id 0 passes the argument checks but the core refuses it, and the listener hears
        // the core's own code with core_rejected.
        DirichletSdk.init(app, config(0L, KEY, null), listener);
        await(() -> !results.isEmpty());
        assertEquals(Arrays.asList(InitCoreStandIn.BAD_MEDIA_ID + " core_rejected"), results);
        assertTrue(MediationTracker.sessions.isEmpty());
    }

    @Test
    public void stuckInitEndsOnceAtTimeout() throws Exception {
        // The runtime is loaded first so that post below can queue work onto its thread.
        assertTrue(RuntimeLoader.getInstance().initRuntime(app));
        CountDownLatch hold = new CountDownLatch(1);
        // Holds the runtime thread on the latch for up to 10 s, so work posted after it, including
        // init's, waits behind it.
        assertTrue(DirichletRuntime.getInstance().post(() -> {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }));
        DirichletAdConfig config = config(44L, KEY, null);
        // Cleared so the final check shows whether this init ever reached the core.
        InitCoreStandIn.lastOriginParams = null;
        try {
            DirichletSdk.init(app, config, listener);
            // Waits until init has registered its session in MediationTracker before moving the
            // clock.
            await(() -> !MediationTracker.sessions.isEmpty());
            // Moving the looper clock by exactly initTimeoutMs fires the timeout. That reports one
            // failure and clears the session.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(config.initTimeoutMs));
            assertEquals(Arrays.asList("-1 SDK 初始化超时"), results);
            assertTrue(MediationTracker.sessions.isEmpty());
        } finally {
            // Released in finally so a failed assertion does not leave the runtime thread held for
            // up to 10 s.
            hold.countDown();
        }
        // Once the runtime is free, nothing of the ended init reaches the core.
        // The module load queues origin initialisation behind it: wait for what comes after that.
        CountDownLatch drained = new CountDownLatch(1);
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // The outer post runs after the queued module load, and the inner one after whatever that
        // queued, so drained reaches zero only when both have run.
        runtime.post(() -> runtime.post(drained::countDown));
        await(() -> drained.getCount() == 0);
        // Still null means the timed-out init never reached the core, and there is still just the
        // one timeout result.
        assertNull(InitCoreStandIn.lastOriginParams);
        assertEquals(1, results.size());
    }

    @Test
    public void permissionRequestReachesAdapterHolder() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // An activity built without setup is enough; Robolectric's shadow records the requested
        // permissions, which must include READ_PHONE_STATE.
        DirichletAdManager.get().requestPermissionIfNecessary(activity);
        List<String> asked = Arrays.asList(
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.READ_PHONE_STATE));
    }
}
