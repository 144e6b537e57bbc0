package com.tapsdk.tapad.standin;

import com.tapsdk.tapad.internal.runtime.WasmModule;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stand-in for the native ad core: serves WasmModule's natives. Origin initialisation and
// prepare-load go to InitCoreStandIn, pool and protocol calls to AdCoreStandIn; core instances,
// load-loss notifications and accepted events (coreState op 10) are kept here per module handle.
@Implements(WasmModule.class)
public class ShadowWasmModule {
    /** Codes the core answers with for a function or op it does not have, or a bad request. */
    public static final int NO_SUCH_FUNCTION = -9701;
    public static final int UNKNOWN_OP = -9713;
    public static final int BAD_REQUEST = -9714;

    private static final Set<String> FUNCTIONS = new HashSet<>(Arrays.asList(
            "ad_create_instance", "ad_destroy_instance", "ad_send_load_loss_notification"));
    private static final AtomicInteger lastInstanceId = new AtomicInteger();

    /** Live instance ids by module handle. */
    public static final Map<Long, Set<Integer>> instances = new ConcurrentHashMap<>();
    /** Load-loss notification requests (JSON text) in the order received. */
    public static final List<String> loadLossNotifications = new CopyOnWriteArrayList<>();
    /** Accepted flag by event id. */
    public static final Map<String, Boolean> acceptedEvents = new ConcurrentHashMap<>();

    private static Set<Integer> liveInstances(long handle) {
        return instances.computeIfAbsent(handle, h -> ConcurrentHashMap.newKeySet());
    }

    @Implementation
    protected int nativePostCallIntSync(long moduleHandle, String signal, Object[] args) {
        if (signal.startsWith("mediation_runtime_")) {
            return InitCoreStandIn.postCallInt(signal, args);
        }
        if (signal.equals("ad_create_instance")) {
            int id = lastInstanceId.incrementAndGet();
            liveInstances(moduleHandle).add(id);
            return id;
        }
        return NO_SUCH_FUNCTION;
    }

    @Implementation
    protected boolean nativeHasFunction(long moduleHandle, String symbol) {
        if (symbol.startsWith("mediation_runtime_")) {
            return InitCoreStandIn.hasFunction(symbol);
        }
        return FUNCTIONS.contains(symbol);
    }

    @Implementation
    protected void nativePostCallVoid(long moduleHandle, String signal, Object[] args) {
        if (signal.equals("ad_destroy_instance")) {
            liveInstances(moduleHandle).remove((Integer) args[0]);
        } else if (signal.equals("ad_send_load_loss_notification")) {
            loadLossNotifications.add((String) args[0]);
        } else {
            throw new IllegalArgumentException("no function " + signal);
        }
    }

    @Implementation
    protected int nativeMediationPool(long moduleHandle, int action, byte[] request, byte[] scratch) {
        return AdCoreStandIn.mediationPool(action, request, scratch);
    }

    @Implementation
    protected int nativeMediationProtocol(long moduleHandle, int action, byte[] request,
                                          byte[] scratch) {
        return AdCoreStandIn.mediationProtocol(action, request, scratch);
    }

    /** Op 10 records whether an event was accepted and answers with the count recorded. */
    @Implementation
    protected int nativeCoreState(long moduleHandle, int action, byte[] request, byte[] scratch) {
        if (action != 10) {
            return UNKNOWN_OP;
        }
        try {
            JSONObject in = new JSONObject(new String(request, StandardCharsets.UTF_8));
            String eventId = in.getString("event_id");
            boolean accepted = in.getBoolean("accepted");
            acceptedEvents.put(eventId, accepted);
            byte[] out = new JSONObject()
                    .put("schema_version", 1)
                    .put("event_id", eventId)
                    .put("accepted", accepted)
                    .put("recorded", acceptedEvents.size())
                    .toString().getBytes(StandardCharsets.UTF_8);
            System.arraycopy(out, 0, scratch, 0, out.length);
            return out.length;
        } catch (Exception e) {
            return BAD_REQUEST;
        }
    }
}
