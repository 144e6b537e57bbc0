package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.SdkContext;

import org.json.JSONObject;

/** Keeps the last bundle config in private preferences. */
public final class BundleConfigStore {
    private static final String PREFS = "dirichlet_bundles";
    private static final String KEY = "bundle_config";

    public static void save(Context ctx, JSONObject config) {
        Context c = ctx != null ? ctx : SdkContext.appContext;
        if (c != null) {
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY, config.toString()).apply();
        }
    }

    /** The saved config, or null when none was saved or it does not parse. */
    public static JSONObject load(Context ctx) {
        try {
            String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
            return raw == null ? null : new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }
}
