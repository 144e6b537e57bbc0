// Stand-in for the native ad core's init entry points (mediation_runtime_*): origin
// initialisation and prepare-load. Accepts a positive media id with a 64-character key, then
// reports the accepted step to the Java side from the runtime; otherwise answers with a negative
// code.
package com.tapsdk.tapad.standin;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationTracker;

public final class InitCoreStandIn {
    public static final String ORIGIN = "mediation_runtime_initialize_origin_v1";
    public static final String PREPARE = "mediation_runtime_prepare_load_v1";
    public static final int BAD_MEDIA_ID = -9801;
    public static final int BAD_MEDIA_KEY = -9802;

    /** The params JSON of the last origin initialisation the core received. */
    public static volatile String lastOriginParams;

    public static boolean hasFunction(String signal) {
        return ORIGIN.equals(signal) || PREPARE.equals(signal);
    }

    public static int postCallInt(String signal, Object[] args) {
        int code;
        int slotId;
        if (ORIGIN.equals(signal)) {
            // loadToken, mediaId, mediaKey, sessionKey, paramsJson, slotId
            lastOriginParams = (String) args[4];
            slotId = (Integer) args[5];
            code = (Long) args[1] <= 0 ? BAD_MEDIA_ID
                    : ((String) args[2]).length() != 64 ? BAD_MEDIA_KEY : 1;
        } else if (PREPARE.equals(signal)) {
            // paramsJson, slotId
            slotId = (Integer) args[1];
            code = 1;
        } else {
            return ShadowWasmModule.NO_SUCH_FUNCTION;
        }
        if (code > 0) {
            DirichletRuntime.getInstance().post(() -> MediationTracker.reportSuccess(slotId));
        }
        return code;
    }
}
