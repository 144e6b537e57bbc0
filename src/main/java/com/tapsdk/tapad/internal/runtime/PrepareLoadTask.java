/*
 * Follows the same load-then-post flow as OriginInitializer, but calls the module's prepare-load
 * export with only the params and slot id and records no diagnostic events. Slots without a
 * tracked session are skipped. A missing export, a non-positive result, an exception, queue
 * refusal and a load failure are each reported to MediationTracker.
 */
package com.tapsdk.tapad.internal.runtime;

import org.json.JSONObject;

public final class PrepareLoadTask implements com.tapsdk.tapad.internal.ModuleLoadListener {
    public final DirichletRuntime runtime;
    public final JSONObject params;
    public final int slotId;

    public PrepareLoadTask(DirichletRuntime runtime, JSONObject params, int slotId) {
        this.runtime = runtime;
        this.params = params;
        this.slotId = slotId;
    }

    public static void prepareLoad(WasmModule module, JSONObject params, int slotId) {
        // Checked inside the posted task because the session may end between queueing and running.
        if (!MediationTracker.sessions.containsKey(slotId)) {
            return;
        }
        if (module == null || !module.hasFunction("mediation_runtime_prepare_load_v1")) {
            MediationTracker.reportFailure(slotId, -9663, "missing_export", null);
            return;
        }
        try {
            // params is serialized here, so a null params throws and is reported as core_invoke.
            int result = module.postCallInt("mediation_runtime_prepare_load_v1",
                                       params.toString(), slotId);
            if (result <= 0) {
                MediationTracker.reportFailure(slotId, result, "core_rejected", null);
            }
        } catch (Throwable t) {
            MediationTracker.reportFailure(slotId, -9662, "core_invoke", t);
        }
    }

    @Override
    public void onModuleLoaded(WasmModule module) {
        // A false return means the task was never queued, so the failure is reported immediately.
        if (!runtime.post(() -> prepareLoad(module, params, slotId))) {
            MediationTracker.reportFailure(slotId, -9664, "runtime_queue_unavailable",
                  null);
        }
    }

    @Override
    public void onModuleLoadFailed(Exception e) {
        MediationTracker.reportFailure(slotId, -9662, "module_load", e);
    }
}
