/*
 * Static helpers that send JSON requests into the module registered as "core" in DirichletRuntime.
 * sendLoadLossNotification turns a map into a request and posts it without reading any result.
 * invokeCore calls coreState with an op code and parses the reply into a CoreResult. Both use a
 * 256 KiB limit and catch every Throwable, so callers never see an exception; invokeCore reports
 * failures as result codes instead.
 */
package com.tapsdk.tapad.internal.runtime;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public abstract class CoreBridge {

    private static final String OP_SEND_LOAD_LOSS = "ad_send_load_loss_notification";
    private static final String MODULE_ID = "core";
    /**
     * This is a limit in UTF-8 bytes: 256 * 1024 = 262144. It is checked on outgoing notification
     * requests and on core reply payloads.
     */
    private static final int MAX_BRIDGE_PAYLOAD_BYTES = 256 * 1024;

    public static void sendLoadLossNotification(String errorMessage, Map<?, ?> params) {
        if (params == null) {
            return;
        }
        try {
            JSONObject paramsJson = new JSONObject();
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                // The cast assumes String keys. A non-String key throws ClassCastException, and
                // the outer catch then drops the whole notification without notice.
                String key = (String) entry.getKey();
                if (key != null && !key.isEmpty()) {
                    Object value = entry.getValue();
                    // Null values become JSON null. Strings, numbers and booleans pass through
                    // unchanged, and anything else is stored as its String.valueOf text, so a List
                    // becomes its toString form.
                    paramsJson.put(key, value == null ? JSONObject.NULL : coerceJsonValue(value));
                }
            }
            JSONObject request = new JSONObject()
                    .put("error_message", errorMessage != null ? errorMessage : "")
                    .put("params", paramsJson);
            // The limit is measured on the serialized request; for example, a request of 300000
            // bytes is dropped without notice.
            if (request.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BRIDGE_PAYLOAD_BYTES) {
                return;
            }
            // When no core module is loaded, the notification is also dropped without notice, and
            // postCallVoid hands back no result.
            WasmModule module = DirichletRuntime.getInstance().getModule("core");
            if (module != null) {
                module.postCallVoid(OP_SEND_LOAD_LOSS, request.toString());
            }
        } catch (Throwable ignored) {
        }
    }

    public static void reportEventAccepted(String eventId, boolean accepted) {
        if (eventId == null || eventId.isEmpty()) {
            return;
        }
        try {
            // The returned CoreResult is discarded, so acceptance reports are fire-and-forget.
            invokeCore(10, new JSONObject()
                    .put("event_id", eventId)
                    .put("accepted", accepted));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns -9717 for null params, for any exception and for a reply without schema_version 1,
     * and -9712 when no core module is loaded. A non-positive reply code, an empty payload or a
     * payload over the limit returns the reply code alone with no JSON, so a positive code without
     * JSON can occur.
     */
    public static CoreResult invokeCore(int opCode, JSONObject params) {
        if (params == null) {
            return new CoreResult(-9717);
        }
        try {
            WasmModule module = DirichletRuntime.getInstance().getModule(MODULE_ID);
            if (module == null) {
                return new CoreResult(-9712);
            }
            CoreReply reply = module.coreState(opCode,
                                          params.toString().getBytes(StandardCharsets.UTF_8));
            if (reply.code <= 0 || reply.payload.length == 0
                    || reply.payload.length > MAX_BRIDGE_PAYLOAD_BYTES) {
                return new CoreResult(reply.code);
            }
            JSONObject resultJson = new JSONObject(new String(reply.payload, StandardCharsets.UTF_8));
            // A missing field reads as 0 and is rejected the same way as any version other than 1.
            if (resultJson.optInt("schema_version", 0) != 1) {
                return new CoreResult(-9717);
            }
            return new CoreResult(reply.code, resultJson);
        } catch (Throwable t) {
            return new CoreResult(-9717);
        }
    }

    private static Object coerceJsonValue(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return String.valueOf(value);
    }

}
