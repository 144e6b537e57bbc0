package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.Function;

import org.json.JSONObject;

/**
 * Reads the bundle registry from private preferences, runs one action on it and stores it again
 * when the action writes. Actions run one at a time across the process; any failure gives the
 * fallback.
 */
public final class RegistryAccessor {
    private static final Object LOCK = new Object();
    private static final String KEY = "registry";

    public final SharedPreferences prefs;

    public RegistryAccessor(Context context) {
        this.prefs = context.getSharedPreferences("dirichlet_bundles", Context.MODE_PRIVATE);
    }

    public <T> T execute(Function<BundleRegistry, T> action, boolean write, T fallback) {
        synchronized (LOCK) {
            try {
                BundleRegistry registry = new BundleRegistry(new JSONObject(prefs.getString(KEY, "{}")));
                T result = action.apply(registry);
                if (write && !prefs.edit().putString(KEY, registry.data.toString()).commit()) {
                    return fallback;
                }
                return result;
            } catch (Throwable t) {
                return fallback;
            }
        }
    }
}
