/*
 * Drives the runtime's core module from the Java side. The first test creates an instance of the
 * loaded "core" module and checks that it is registered in the runtime and in the ShadowWasmModule
 * records, and that destroy removes it again. It then makes CoreBridge calls and reads back what
 * ShadowWasmModule recorded. The second test checks that a module without a bundle reports its
 * failure on the runtime thread. Both tests use the process-wide DirichletRuntime singleton and
 * call initialize first, so its state carries over between them.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.internal.ModuleLoadListener;
import com.tapsdk.tapad.standin.ShadowWasmModule;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreCallsTest {

    @Test
    public void coreCallsReachTheCoreAndBringItsCodesBack() throws Exception {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.initialize(RuntimeEnvironment.getApplication());
        WasmModule core = runtime.loadModule("core");

        RuntimePlatform platform = new RuntimePlatform();
        // create returns a future, and get blocks until the instance exists; the same call with a
        // null module completes with null rather than throwing.
        WasmInstance instance = WasmInstance.create(core, platform).get();
        int id = instance.instanceId;
        assertTrue(ShadowWasmModule.instances.get(core.handle).contains(id));
        assertSame(instance, runtime.instances.get(id));
        assertSame(platform, runtime.platforms.get(id));
        // destroy must drop the id from the runtime's instances and platforms maps and from the
        // module's instance set, as the asserts that follow check.
        instance.destroy();
        assertFalse(ShadowWasmModule.instances.get(core.handle).contains(id));
        assertFalse(runtime.instances.containsKey(id) || runtime.platforms.containsKey(id));
        assertNull(WasmInstance.create(null, platform).get());

        CoreResult result = CoreBridge.invokeCore(10, new JSONObject().put("event_id", "e1").put("accepted", true));
        assertTrue(result.code > 0);
        assertEquals("e1", result.payload.getString("event_id"));
        CoreBridge.reportEventAccepted("e2", false);
        assertEquals(Boolean.FALSE, ShadowWasmModule.acceptedEvents.get("e2"));
        assertEquals(ShadowWasmModule.UNKNOWN_OP, CoreBridge.invokeCore(99, new JSONObject()).code);
        // A null payload is answered with the code -9717 rather than an exception.
        assertEquals(-9717, CoreBridge.invokeCore(10, null).code);

        // LinkedHashMap keeps insertion order, and the exact JSON string compared below depends on
        // it; the null value is sent as JSON null, while the entry with an empty key is left out.
        Map<Object, Object> params = new LinkedHashMap<>();
        params.put("space", 7);
        params.put("gone", null);
        params.put("", "skipped");
        CoreBridge.sendLoadLossNotification("no fill", params);
        JSONObject sent = new JSONObject(ShadowWasmModule.loadLossNotifications.get(
                ShadowWasmModule.loadLossNotifications.size() - 1));
        assertEquals("no fill", sent.getString("error_message"));
        assertEquals("{\"space\":7,\"gone\":null}", sent.getJSONObject("params").toString());
    }

    @Test
    public void moduleWithoutBundleFailsOnTheRuntimeThread() throws Exception {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.initialize(RuntimeEnvironment.getApplication());
        CompletableFuture<Boolean> failedOnRuntime = new CompletableFuture<>();
        runtime.loadModule("absent", new ModuleLoadListener() {
            @Override
            public void onModuleLoaded(WasmModule m) {
                failedOnRuntime.complete(false);
            }

            @Override
            public void onModuleLoadFailed(Exception e) {
                // Completes with whether the failure callback ran on the runtime thread;
                // onModuleLoaded completes with false, so an unexpected success fails the assert
                // instead of hanging.
                failedOnRuntime.complete(runtime.isOnRuntimeThread());
            }
        });
        assertTrue(failedOnRuntime.get(10, TimeUnit.SECONDS));
        // A failed load leaves no module cached under that name.
        assertNull(runtime.getModule("absent"));
    }
}
