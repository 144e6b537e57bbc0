/*
 * Holds the parsed bundle delivery settings: whether a config was received, whether bundles are
 * enabled, the bundle descriptor list and the set of bundle ids forced to the embedded copy.
 * fromJson turns a raw JSON object into an instance and treats an object without an "enabled" key
 * as unconfigured. toJson writes the same keys back, so a saved copy can be parsed again by
 * fromJson. All fields are final, and the constructor turns a null list or set into an empty
 * collection.
 */
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.runtime.bundle.BundleDescriptor;
import com.tapsdk.tapad.internal.runtime.bundle.BundleIdValidator;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BundleConfig {
    /**
     * False when no config was received; toJson then returns null, and RuntimeLoader.updateConfig
     * ignores such a parse.
     */
    public final boolean configured;
    public final boolean enabled;
    /**
     * Read from the bundles_present key; callers load the descriptor list only when this is true
     * and the list is non-empty.
     */
    public final boolean bundlesPresent;
    public final List<BundleDescriptor> bundles;
    /**
     * Holds ids that passed BundleIdValidator after trimming, in first-seen order; RuntimeLoader
     * adds every one of them to the active bundle set.
     */
    public final Set<String> forceEmbeddedBundleIds;

    public BundleConfig(boolean configured, boolean enabled,
                        List<BundleDescriptor> bundles, Set<String> forceEmbedded,
                        boolean bundlesPresent) {
        this.configured = configured;
        this.enabled = enabled;
        this.bundles = bundles == null ? Collections.<BundleDescriptor>emptyList() : bundles;
        this.forceEmbeddedBundleIds = forceEmbedded == null
                ? Collections.<String>emptySet() : forceEmbedded;
        this.bundlesPresent = bundlesPresent;
    }

    public static BundleConfig fromJson(JSONObject obj) {
        // The enabled key marks a received config, so {"bundles":[...]} without it still yields
        // configured=false.
        if (obj == null || !obj.has("enabled")) {
            return new BundleConfig(
                    false,
                    false,
                    Collections.<BundleDescriptor>emptyList(),
                    Collections.<String>emptySet(),
                    false);
        }

        // A missing or non-array bundles value is passed to the descriptor parser as the text
        // "[]".
        JSONArray bundlesRaw = obj.optJSONArray("bundles");
        List<BundleDescriptor> bundles =
                BundleDescriptor.parseList(bundlesRaw != null ? bundlesRaw.toString() : "[]");

        Set<String> forceSet = new LinkedHashSet<>();
        JSONArray forceRaw = obj.optJSONArray("force_embedded_bundle_ids");
        if (forceRaw != null) {
            for (int i = 0; i < forceRaw.length(); i++) {
                // A missing element becomes an empty string, and trimming means " core " is stored
                // as "core". Invalid ids are dropped without notice, and the LinkedHashSet removes
                // duplicates while keeping first order.
                String id = forceRaw.optString(i, "").trim();
                if (BundleIdValidator.isValid(id)) {
                    forceSet.add(id);
                }
            }
        }

        // configured is always true on this path, and enabled and bundles_present default to false
        // when absent. An empty force set is replaced by the shared empty set; otherwise it is
        // wrapped read-only.
        return new BundleConfig(true, obj.optBoolean("enabled", false), bundles,
                                forceSet.isEmpty()
                                        ? Collections.<String>emptySet()
                                        : Collections.unmodifiableSet(forceSet),
                                obj.optBoolean("bundles_present", false));
    }

    /**
     * Writes the keys fromJson reads, plus each descriptor's fields, so the result can be stored
     * and parsed again later. It returns null for an unconfigured instance and also when building
     * throws, so callers must handle null.
     */
    public JSONObject toJson() {
        if (!configured) {
            return null;
        }
        try {
            JSONArray bundlesJson = new JSONArray();
            for (BundleDescriptor bundle : bundles) {
                bundlesJson.put(new JSONObject()
                        .put("id", bundle.id)
                        .put("url", bundle.url)
                        .put("bundle_version_code", bundle.bundleVersionCode)
                        .put("sha256", bundle.sha256)
                        .put("size_bytes", bundle.sizeBytes)
                        .put("min_sdk_version_code", bundle.minSdkVersionCode)
                        .put("max_sdk_version_code", bundle.maxSdkVersionCode)
                        .put("host_compatibility_id", bundle.hostCompatibilityId));
            }
            JSONArray forceJson = new JSONArray();
            for (String id : forceEmbeddedBundleIds) {
                forceJson.put(id);
            }
            return new JSONObject()
                    .put("enabled", enabled)
                    .put("bundles_present", bundlesPresent)
                    .put("bundles", bundlesJson)
                    .put("force_embedded_bundle_ids", forceJson);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
