/*
 * Records a provider ad with its handle and track id, and toJson describes it with those two and a
 * validity flag.
 */
package com.tapsdk.tapad.group;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A loaded provider ad registered in a pool under its handle.
 */
public final class PooledObject {
    public final long id;
    public final Object target;
    public final String trackId;

    public PooledObject(long id, Object target, String trackId) {
        this.id = id;
        this.target = target;
        this.trackId = trackId;
    }

    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        // A JSONException leaves the later keys unset, and the object built so far is still
        // returned.
        try {
            out.put("handle", id);
            out.put("track_id", trackId);
            // Validity is read on each call, so two calls can differ when the ad's state changes.
            out.put("valid", MediationAutoPoolShell.isAdValid(target));
        } catch (JSONException ignored) {
        }
        return out;
    }
}
