/*
 * Immutable route settings built from one code-bit JSON object plus values the caller supplies
 * separately. The adapter class and the code-bit id are required. The render type is optional but
 * must match an AdType constant. Image mode, splash mode and splash timeout default to 0 when
 * absent.
 */
package com.tapsdk.tapad.group;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One route of a space: the adapter class to load and its code bit settings.
 */
public final class RouteConfig {
    public final int routeKey;
    public final String adapterClass;
    public final String codeBitId;
    public final int loadCount;
    public final boolean preload;
    public final boolean doubleWindow;
    public final int screenType;
    public final String metadata;
    public final AdType renderType;
    public final int imageMode;
    public final int splashMode;
    public final int splashTimeout;

    private RouteConfig(int routeKey, JSONObject codeBit, int loadCount, boolean preload, boolean doubleWindow,
                        int screenType, String metadata) throws JSONException {
        this.routeKey = routeKey;
        // getString throws JSONException when the key is missing, so a code bit without adapter or
        // id never yields a RouteConfig.
        this.adapterClass = codeBit.getString("adapter");
        this.codeBitId = codeBit.getString("id");
        this.loadCount = loadCount;
        this.preload = preload;
        this.doubleWindow = doubleWindow;
        this.screenType = screenType;
        this.metadata = metadata;
        String render = codeBit.optString("render_type", "");
        // A missing or empty render_type leaves renderType null. Any other value must exactly name
        // an AdType constant, or valueOf throws IllegalArgumentException rather than
        // JSONException.
        this.renderType = render.isEmpty() ? null : AdType.valueOf(render);
        // optInt also accepts numeric strings and falls back to 0 when the key is missing or not a
        // number.
        this.imageMode = codeBit.optInt("image_mode", 0);
        this.splashMode = codeBit.optInt("splash_mode", 0);
        this.splashTimeout = codeBit.optInt("splash_timeout", 0);
    }

    /**
     * Throws when the code bit lacks its id or adapter, or names an unknown render type.
     */
    public static RouteConfig fromJson(int routeKey, JSONObject codeBit, int loadCount, boolean preload,
                                       boolean doubleWindow, int screenType, String metadata) throws JSONException {
        return new RouteConfig(routeKey, codeBit, loadCount, preload, doubleWindow, screenType, metadata);
    }
}
