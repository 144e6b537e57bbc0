package com.tapsdk.tapad.internal.runtime;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Sends one pool request to the core as UTF-8 JSON. -9812 when there is no module or input, the
 * core's code when it is not positive, -9817 when the answer is not a JSON object.
 */
public final class MediationPoolCoreBridge {

    public static CoreResponse call(WasmModule module, JSONObject input, int apiCode) {
        if (module == null || input == null) {
            return new CoreResponse(-9812, null);
        }
        try {
            PoolReply reply = module.mediationPool(apiCode,
                    input.toString().getBytes(StandardCharsets.UTF_8));
            if (reply.code <= 0) {
                return new CoreResponse(reply.code, null);
            }
            return new CoreResponse(reply.code,
                    new JSONObject(new String(reply.payload, StandardCharsets.UTF_8)));
        } catch (Throwable t) {
            return new CoreResponse(-9817, null);
        }
    }
}
