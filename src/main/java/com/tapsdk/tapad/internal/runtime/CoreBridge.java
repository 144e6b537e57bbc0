package com.tapsdk.tapad.internal.runtime;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static entry points into the "core" module. Errors are either dropped or mapped to negative
 * codes, never thrown.
 */
public abstract class CoreBridge {

    private static final String OP_SEND_LOAD_LOSS = "ad_send_load_loss_notification";
    private static final String MODULE_ID = "core";
    private static final int MAX_BRIDGE_PAYLOAD_BYTES = 256 * 1024;

    /**
     * Nothing is sent for null params. Null or empty keys are skipped and null values become JSON
     * null. A non-String key throws inside the try, so nothing is sent.
     */
    public static void sendLoadLossNotification(String errorMessage, Map params) {
        if (params == null) {
            return;
        }
        try {
            JSONObject p = new JSONObject();
            for (Object item : params.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                String key = (String) entry.getKey();
                if (key != null && !key.isEmpty()) {
                    Object v = entry.getValue();
                    p.put(key, v == null ? JSONObject.NULL : coerceJsonValue(v));
                }
            }
            JSONObject request = new JSONObject()
                    .put("error_message", errorMessage != null ? errorMessage : "")
                    .put("params", p);
            // A request over 262,144 UTF-8 bytes is dropped without notice.
            if (request.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BRIDGE_PAYLOAD_BYTES) {
                return;
            }
            WasmModule m = DirichletRuntime.getInstance().getModule("core");
            if (m != null) {
                m.postCallVoid(OP_SEND_LOAD_LOSS, request.toString());
            }
        } catch (Throwable ignored) {
        }
    }

    public static void reportEventAccepted(String eventId, boolean accepted) {
        if (eventId == null || eventId.isEmpty()) {
            return;
        }
        try {
            invokeCore(10, new JSONObject()
                    .put("event_id", eventId)
                    .put("accepted", accepted));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns -9717 for null params, a bad schema or any exception, and -9712 when no core module
     * is loaded. Otherwise reply.code is passed through, with JSON only when the payload is
     * non-empty and within the size limit.
     */
    public static CoreResult invokeCore(int opCode, JSONObject params) {
        if (params == null) {
            return new CoreResult(-9717);
        }
        try {
            WasmModule m = DirichletRuntime.getInstance().getModule(MODULE_ID);
            if (m == null) {
                return new CoreResult(-9712);
            }
            CoreReply reply = m.coreState(opCode,
                                          params.toString().getBytes(StandardCharsets.UTF_8));
            if (reply.code <= 0 || reply.payload.length == 0
                    || reply.payload.length > MAX_BRIDGE_PAYLOAD_BYTES) {
                return new CoreResult(reply.code);
            }
            JSONObject resultJson = new JSONObject(new String(reply.payload, StandardCharsets.UTF_8));
            // Only schema_version 1 is accepted, and a missing field reads as 0.
            if (resultJson.optInt("schema_version", 0) != 1) {
                return new CoreResult(-9717);
            }
            return new CoreResult(reply.code, resultJson);
        } catch (Throwable t) {
            return new CoreResult(-9717);
        }
    }

    /**
     * Values other than strings, numbers and booleans are sent as their String.valueOf text.
     */
    private static Object coerceJsonValue(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return String.valueOf(value);
    }

}
