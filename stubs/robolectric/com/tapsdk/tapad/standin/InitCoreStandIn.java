// Stand-in for the native ad core's init entry points (mediation_runtime_*): origin
// initialisation and prepare-load. Accepts when the arguments are acceptable, then reports the
// accepted step to the Java side from the runtime; otherwise answers with a negative code.
package com.tapsdk.tapad.standin;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationTracker;

import org.json.JSONObject;

public final class InitCoreStandIn {
    public static final String ORIGIN = "mediation_runtime_initialize_origin_v1";
    public static final String PREPARE = "mediation_runtime_prepare_load_v1";
    public static final int BAD_MEDIA_ID = -9801;
    public static final int BAD_MEDIA_KEY = -9802;
    public static final int BAD_SESSION = -9803;
    public static final int BAD_PARAMS = -9804;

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
            code = (Long) args[0] <= 0 || ((String) args[3]).isEmpty() ? BAD_SESSION
                    : (Long) args[1] <= 0 ? BAD_MEDIA_ID
                    : ((String) args[2]).length() != 64 ? BAD_MEDIA_KEY
                    : checkParams((String) args[4], (Long) args[1]);
        } else if (PREPARE.equals(signal)) {
            // paramsJson, slotId
            slotId = (Integer) args[1];
            code = checkParams((String) args[0], -1);
        } else {
            return ShadowWasmModule.NO_SUCH_FUNCTION;
        }
        if (code > 0) {
            DirichletRuntime.getInstance().post(() -> MediationTracker.reportSuccess(slotId));
        }
        return code;
    }

    /** 1 for a JSON object (naming the media id when one is given), else BAD_PARAMS. */
    private static int checkParams(String json, long mediaId) {
        try {
            JSONObject params = new JSONObject(json);
            return mediaId < 0 || params.getLong("media_id") == mediaId ? 1 : BAD_PARAMS;
        } catch (Exception e) {
            return BAD_PARAMS;
        }
    }
}
