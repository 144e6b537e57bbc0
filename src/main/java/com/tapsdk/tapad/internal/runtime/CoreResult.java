package com.tapsdk.tapad.internal.runtime;

import org.json.JSONObject;

/** The core's code for a CoreBridge.invokeCore call and its JSON answer, when it gave one. */
public final class CoreResult {
    public final int code;
    public final JSONObject payload;

    public CoreResult(int code) {
        this(code, null);
    }

    public CoreResult(int code, JSONObject payload) {
        this.code = code;
        this.payload = payload;
    }
}
