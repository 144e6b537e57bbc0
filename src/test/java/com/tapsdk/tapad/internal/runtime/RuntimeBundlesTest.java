/*
 * Tests how bundle configs pass from RuntimeLoader.updateConfig into stored state, the runtime and
 * the bundle manager. A kept config is saved through BundleConfigStore, and its forced-embedded
 * ids become the runtime's active set. One test serves two bundle bodies over LoopbackTls and
 * follows BundleStateManager's current, previous and failed versions as configs are sent. The
 * other tests check BundleDescriptor and BundleConfig parsing and the version state machine
 * directly.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpsServer;
import com.tapsdk.tapad.internal.runtime.bundle.BundleDescriptor;
import com.tapsdk.tapad.internal.runtime.bundle.BundleManager;
import com.tapsdk.tapad.internal.runtime.bundle.BundlePaths;
import com.tapsdk.tapad.internal.runtime.bundle.BundleStateManager;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuntimeBundlesTest {
    /**
     * Sixty-four lower-case hex characters; parse refuses the upper-case form of the same value
     * below.
     */
    private static final String HOST_ID = repeat("ab", 32);

    private static String repeat(String s, int n) {
        // Builds a string of n NUL characters and replaces each with s, so repeat("ab", 32) is
        // "ab" written 32 times.
        return new String(new char[n]).replace("\0", s);
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lower-case hex digits, 64 in all, matching the form the
        // descriptors carry.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONObject descriptor(String id, long version) throws Exception {
        // A descriptor that parses when its version is above zero: an https url, a sha256 of 64
        // zeros, size 10 and an SDK range from 1 to Integer.MAX_VALUE. The tests change one field
        // at a time to make it fail.
        return new JSONObject().put("id", id).put("url", "https://localhost/" + id + ".drch")
                .put("bundle_version_code", version).put("sha256", repeat("0", 64))
                .put("size_bytes", 10).put("min_sdk_version_code", 1)
                .put("max_sdk_version_code", Integer.MAX_VALUE).put("host_compatibility_id", HOST_ID);
    }

    @Test
    public void updateConfigIsKeptAndPushedToTheRuntime() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<Object> loads = new ArrayList<>();
        // The loader gets a callback instead of a real load, so loads records each bundle list and
        // active id set it is handed.
        RuntimeLoader loader = new RuntimeLoader((ctx, bundles, active) -> loads.add(Arrays.asList(bundles, active)));
        assertTrue(loader.initRuntime(app));
        JSONObject raw = new JSONObject().put("enabled", true).put("bundles_present", true)
                .put("bundles", new JSONArray().put(descriptor("core", 2)))
                .put("force_embedded_bundle_ids", new JSONArray().put(" extra "));
        loader.updateConfig(app, raw, true);

        BundleConfig kept = loader.bundleConfig;
        assertEquals("core", kept.bundles.get(0).id);
        assertEquals(kept.toJson().toString(), BundleConfigStore.load(app).toString());
        // " extra " is trimmed before it becomes the runtime's active id set.
        assertEquals(Collections.singleton("extra"), DirichletRuntime.getInstance().activeBundleIds);
        // Exactly one recorded load, holding the parsed bundles and the forced id, shows
        // updateConfig pushed the config once.
        assertEquals(Collections.singletonList(Arrays.asList(kept.bundles, Collections.singleton("extra"))), loads);
        // Input without "enabled" is not a config: the kept one stays.
        loader.updateConfig(app, new JSONObject().put("bundles", new JSONArray()), false);
        assertSame(kept, loader.bundleConfig);
    }

    @Test
    public void configuredBundlesInstallOverHttpsAndKeepLoadingWhenTheConfigIsSentAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The program's own loader and bundle manager, fresh for this test's app.
        RuntimeLoader.instance = null;
        BundleManager.instance = null;
        RuntimeLoader loader = RuntimeLoader.getInstance();
        assertTrue(loader.initRuntime(app));
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        byte[] seven = "bundle seven".getBytes(StandardCharsets.UTF_8);
        byte[] eight = "bundle eight!".getBytes(StandardCharsets.UTF_8);
        HttpsServer server = LoopbackTls.server();
        for (byte[] body : new byte[][] {seven, eight}) {
            // Each body is served under its length, /12 for seven and /13 for eight, so a
            // descriptor url of base plus length selects it.
            server.createContext("/" + body.length, ex -> {
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        String base = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            BundleStateManager state = new BundleStateManager(app);
            // "ads" is forced to its embedded copy: not fetched.
            sendConfig(loader, app, core(base, 7, seven, sha256(seven), seven.length)
                    .put(descriptor("ads", 7).put("url", base + seven.length)), "ads");
            assertEquals(7, state.getCurrentVersion("core"));
            // "ads" points at the seven body but stays at version 0, because it is forced to its
            // embedded copy.
            assertEquals(0, state.getCurrentVersion("ads"));
            JSONArray eightOnly = core(base, 8, eight, sha256(eight), eight.length);
            sendConfig(loader, app, eightOnly);
            assertEquals(8, state.getCurrentVersion("core"));
            // Installing v8 moves v7 into the previous slot.
            assertEquals(7, state.getPreviousVersion("core"));
            // The same config again installs nothing new; the next core load still reads v8.
            sendConfig(loader, app, eightOnly);
            assertTrue(runtime.preloadBundleIds.contains("core"));
            // readBundle still returns the v8 bytes, so sending the config again neither replaced
            // nor cleared them.
            assertArrayEquals(eight, runtime.readBundle(app, "core"));

            // A body of another digest or size is refused and recorded as failed; v8 stays.
            sendConfig(loader, app, core(base, 9, eight, sha256(seven), eight.length));
            assertTrue(state.isRecentlyFailed(9, "core"));
            sendConfig(loader, app, core(base, 10, eight, sha256(eight), eight.length + 1));
            assertTrue(state.isRecentlyFailed(10, "core"));
            assertEquals(8, state.getCurrentVersion("core"));
            // No file remains at core's archive path after the two refusals.
            assertFalse(BundlePaths.archive(app, "core").exists());
            assertArrayEquals(eight, runtime.readBundle(app, "core"));
        } finally {
            server.stop(0);
        }
    }

    private static JSONArray core(String base, long version, byte[] body, String sha256, long size)
            throws Exception {
        return new JSONArray().put(descriptor("core", version).put("url", base + body.length)
                .put("sha256", sha256).put("size_bytes", size));
    }

    /** Sends an enabled config with these bundles, as the core does, and waits for its sync. */
    private static void sendConfig(RuntimeLoader loader, Context app, JSONArray bundles, String... forced)
            throws Exception {
        loader.updateConfig(app, new JSONObject().put("enabled", true).put("bundles_present", true)
                .put("bundles", bundles).put("force_embedded_bundle_ids", new JSONArray(forced)), true);
        // get on an empty task submitted after updateConfig returns once the executor has run that
        // task; the test relies on this to see the sync's results.
        BundleManager.instance.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void descriptorAndConfigParsingRules() throws Exception {
        JSONObject ok = descriptor("core", 5).put("sha256", repeat("AB", 32));
        // An upper-case sha256 is stored in lower case.
        assertEquals(repeat("ab", 32), BundleDescriptor.parse(ok).sha256);
        assertNull(BundleDescriptor.parse(descriptor("core", 5).put("url", "http://localhost/x")));
        // Refused in turn: plain http, a size one byte over 16 MiB, a min SDK given as a string,
        // min above max, an upper-case host id and an id containing a path segment.
        assertNull(BundleDescriptor.parse(descriptor("core", 5).put("size_bytes", 16L * 1024 * 1024 + 1)));
        assertNull(BundleDescriptor.parse(descriptor("core", 5).put("min_sdk_version_code", "5")));
        assertNull(BundleDescriptor.parse(descriptor("core", 5).put("min_sdk_version_code", 9).put("max_sdk_version_code", 8)));
        assertNull(BundleDescriptor.parse(descriptor("core", 5).put("host_compatibility_id", repeat("AB", 32))));
        assertNull(BundleDescriptor.parse(descriptor("../core", 5)));
        // Invalid items claim no id; the first valid item of an id wins.
        List<BundleDescriptor> list = BundleDescriptor.parseList(new JSONArray()
                .put(descriptor("core", 0)).put(descriptor("core", 7)).put(descriptor("core", 8)).toString());
        assertEquals(1, list.size());
        assertEquals(7, list.get(0).bundleVersionCode);
        // Malformed JSON gives an empty list rather than an exception.
        assertTrue(BundleDescriptor.parseList("[{").isEmpty());

        // Without "enabled" the config is not configured; the non-boolean "yes" below makes it
        // configured but disabled.
        assertFalse(BundleConfig.fromJson(new JSONObject().put("bundles", new JSONArray())).configured);
        BundleConfig cfg = BundleConfig.fromJson(new JSONObject().put("enabled", "yes")
                .put("force_embedded_bundle_ids", new JSONArray().put(" b ").put("a").put("b").put("A/")));
        assertTrue(cfg.configured);
        assertFalse(cfg.enabled);
        // Forced ids are trimmed and deduplicated in first-seen order, and "A/" is dropped,
        // leaving b then a.
        assertEquals(Arrays.asList("b", "a"), new ArrayList<>(cfg.forceEmbeddedBundleIds));
        // toJson and fromJson round-trip to the same JSON text.
        assertEquals(cfg.toJson().toString(), BundleConfig.fromJson(cfg.toJson()).toJson().toString());
    }

    @Test
    public void versionStateMachine() {
        BundleStateManager s = new BundleStateManager(RuntimeEnvironment.getApplication());
        BundleDescriptor v5 = new BundleDescriptor("m", "https://localhost/m", 5, "", 1, 1, 1, "");
        BundleDescriptor v7 = new BundleDescriptor("m", "https://localhost/m", 7, "", 1, 1, 1, "");
        // Sets current to 3 and previous to 0; staging 6 and then 4 leaves 6 staged, so a lower
        // stage does not replace a higher one.
        s.activateVersion(3, 0, "m");
        s.stageVersion(6, "m");
        s.stageVersion(4, "m");
        assertEquals(6, s.getStagedVersion("m"));
        // v5 is below the staged 6 and rejected as not_newer, while v7 is above it and accepted.
        assertEquals("not_newer", s.findRejectionReason(v5));
        assertNull(s.findRejectionReason(v7));

        // Promotion commits only for the recorded attempt; activation keeps the old as previous.
        assertFalse(s.confirmPromotion(7, 3, "m"));
        assertTrue(s.recordActivationAttempt(7, "m"));
        assertTrue(s.confirmPromotion(7, 3, "m"));
        // activateVersion takes the new version, then the one it replaces.
        s.activateVersion(7, 3, "m");
        assertEquals(7, s.getCurrentVersion("m"));
        assertEquals(3, s.getPreviousVersion("m"));
        assertEquals(0, s.getStagedVersion("m"));
        assertEquals(0, s.getPromotionVersion("m"));

        // A failed version rolls back and is refused for a while; the floor stays.
        s.markVersionFailed(7, 3, "m");
        assertEquals(3, s.getCurrentVersion("m"));
        assertEquals(7, s.getFloor("m"));
        assertEquals("not_newer", s.findRejectionReason(v7));
        // recordFailure puts 8 on the recent-failure list, which gives recent_failed; an empty url
        // gives missing_url.
        s.recordFailure(8, "m");
        assertEquals("recent_failed", s.findRejectionReason(
                new BundleDescriptor("m", "https://localhost/m", 8, "", 1, 1, 1, "")));
        assertEquals("missing_url", s.findRejectionReason(new BundleDescriptor("m", "", 9, "", 1, 1, 1, "")));
    }
}
