package com.tapsdk.tapad.internal.runtime;

import org.json.JSONObject;

/** The core's code for a pool call and its JSON answer (null when there is none). */
public final class CoreResponse {
    public final int code;
    public final JSONObject payload;

    public CoreResponse(int code, JSONObject payload) {
        this.code = code;
        this.payload = payload;
    }
}
