/*
 * Waits for a module to load and then asks it to initialize a mediation origin for one ad slot.
 * onModuleLoaded records a diagnostic event and queues initializeOrigin through runtime.post.
 * initializeOrigin checks that the slot still has a session in MediationTracker, then calls the
 * exported function with the load token, media id and key, session key, params and slot id. Each
 * failure goes to MediationTracker with its own code and reason.
 */
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;

import org.json.JSONObject;

public final class OriginInitializer implements com.tapsdk.tapad.internal.ModuleLoadListener {
    public final int slotId;
    public final DirichletRuntime runtime;
    public final long loadToken;
    public final DirichletAdConfig adConfig;
    public final String sessionKey;
    public final JSONObject params;

    public OriginInitializer(int slotId, DirichletRuntime runtime, long loadToken,
                             DirichletAdConfig adConfig, String sessionKey, JSONObject params) {
        this.slotId = slotId;
        this.runtime = runtime;
        this.loadToken = loadToken;
        this.adConfig = adConfig;
        this.sessionKey = sessionKey;
        this.params = params;
    }

    public static void initializeOrigin(WasmModule module, long loadToken, DirichletAdConfig config,
                                        String sessionKey, JSONObject params,
                                        int slotId) {
        // A slot with no tracked session is skipped without a report, so a session removed while
        // the task was queued ends quietly.
        if (!MediationTracker.sessions.containsKey(slotId)) {
            return;
        }
        // The entry can still map to null, so the dispatch event is recorded only for a non-null
        // session.
        MediationSession state = MediationTracker.sessions.get(slotId);
        if (state != null) {
            MediationTracker.recordEvent(SdkDiagnostics.Event.CORE_DISPATCH, slotId, state, 0);
        }
        // Checking for the export first gives this case its own reason instead of ending in the
        // core_invoke catch below.
        if (module == null || !module.hasFunction("mediation_runtime_initialize_origin_v1")) {
            MediationTracker.reportFailure(slotId, -9663, "missing_export", null);
            return;
        }
        try {
            // A null media key is sent as an empty string, and a null config or params throws here
            // and is reported as core_invoke. Any non-positive result is passed on as the failure
            // code.
            int result = module.postCallInt("mediation_runtime_initialize_origin_v1",
                                       loadToken, config.mMediaId,
                                       config.mMediaKey != null ? config.mMediaKey : "",
                                       sessionKey, params.toString(), slotId);
            if (result <= 0) {
                MediationTracker.reportFailure(slotId, result, "core_rejected", null);
            }
        } catch (Throwable t) {
            MediationTracker.reportFailure(slotId, -9662, "core_invoke", t);
        }
    }

    @Override
    public void onModuleLoaded(WasmModule module) {
        MediationSession state = MediationTracker.sessions.get(slotId);
        if (state != null) {
            MediationTracker.recordEvent(SdkDiagnostics.Event.MODULE_READY, slotId, state, 0);
        }
        // A false return means the task was not queued and initializeOrigin will never run, so the
        // failure is reported at once.
        if (!runtime.post(() -> initializeOrigin(module, loadToken, adConfig, sessionKey, params,
                                                    slotId))) {
            MediationTracker.reportFailure(slotId, -9664, "runtime_queue_unavailable",
                  null);
        }
    }

    @Override
    public void onModuleLoadFailed(Exception e) {
        // Load failures share code -9662 with invoke failures and are told apart by the
        // module_load reason.
        MediationTracker.reportFailure(slotId, -9662, "module_load", e);
    }
}
