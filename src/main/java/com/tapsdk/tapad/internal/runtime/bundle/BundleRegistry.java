/*
 * Wraps a JSONObject as a store of longs and string sets, with keys such as
 * "<bundleId>.current_version". Reads never fail: absent or wrongly typed values come back as 0 or
 * as an empty set. Writes replace the key and rethrow any encoding failure as
 * IllegalStateException. The backing object is public and kept without copying, so callers also
 * remove keys on it directly.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bundle Registry state object, backed by a single JSON object.
 */
public final class BundleRegistry {

    /**
     * JSON backing object. Missing keys return default values (0 for int64 and empty set for string array).
     */
    public final JSONObject data;

    public BundleRegistry() {
        this.data = new JSONObject();
    }

    public BundleRegistry(final JSONObject data) {
        this.data = data;
    }

    public long getLong(final String key) {
        final Object value = data.opt(key);
        // Any Number is accepted and narrowed with longValue, so a stored 2.9 reads as 2.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public void putLong(final long value, final String key) {
        try {
            data.put(key, value);
        } catch (final Throwable throwable) {
            throw new IllegalStateException("cannot encode registry long", throwable);
        }
    }

    public void putStringSet(final String key, final HashSet<String> value) {
        // Sorting gives the same set the same array order on each write. The order is by string,
        // so {"9","10"} is written as ["10","9"].
        final ArrayList<String> sorted = new ArrayList<>(value);
        Collections.sort(sorted);
        final JSONArray array = new JSONArray();
        for (final String item : sorted) {
            array.put(item);
        }
        try {
            data.put(key, array);
        } catch (final Throwable throwable) {
            throw new IllegalStateException("cannot encode registry set", throwable);
        }
    }

    public HashSet<String> getStringSet(final String key) {
        final JSONArray array = data.optJSONArray(key);
        if (array == null) {
            return new HashSet<>();
        }
        final HashSet<String> result = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            // Empty or null entries are dropped, so the returned set never contains an empty
            // string.
            final String item = array.optString(i, "");
            if (!item.isEmpty()) {
                result.add(item);
            }
        }
        return result;
    }
}
