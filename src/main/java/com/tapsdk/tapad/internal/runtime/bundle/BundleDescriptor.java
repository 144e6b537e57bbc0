/*
 * Turns one JSON object, or a JSON array string, into immutable bundle descriptors and rejects
 * anything that fails a strict check. parse checks the fields in a fixed order: id, a positive
 * version, an HTTPS URL with a host, a 64-character hex digest, a size in range, positive SDK
 * bounds with min not above max, and a hex compatibility id. It returns null at the first failure.
 * parseList runs each array element through parse, skips the failures and keeps the first
 * descriptor for each id.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Strictly parsed bundle descriptor
 */
public final class BundleDescriptor {

    public final String id;
    public final String url;
    public final long bundleVersionCode;
    public final String sha256;
    public final long sizeBytes;
    public final int minSdkVersionCode;
    public final int maxSdkVersionCode;
    public final String hostCompatibilityId;

    public BundleDescriptor(
            final String id,
            final String url,
            final long bundleVersionCode,
            final String sha256,
            final long sizeBytes,
            final int minSdkVersionCode,
            final int maxSdkVersionCode,
            final String hostCompatibilityId
    ) {
        this.id = id;
        this.url = url;
        this.bundleVersionCode = bundleVersionCode;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.minSdkVersionCode = minSdkVersionCode;
        this.maxSdkVersionCode = maxSdkVersionCode;
        this.hostCompatibilityId = hostCompatibilityId;
    }

    /**
     * Requires exactly 64 lowercase hex characters because matches() must cover the whole string.
     * Uppercase digests still pass, since sha256 is lowercased before the check, but
     * host_compatibility_id is not lowercased and must already be lowercase.
     */
    public static final Pattern HEX_64_PATTERN = Pattern.compile("[0-9a-f]{64}");

    public static BundleDescriptor parse(final JSONObject object) {
        final String id = object.optString("id", "");
        if (!BundleIdValidator.isValid(id)) {
            return null;
        }

        final long version = object.optLong("bundle_version_code", 0L);
        if (version <= 0L) {
            return null;
        }

        final String rawUrl = object.optString("url", "");
        // Lowercasing here lets an uppercase digest match the lowercase-only pattern, and the
        // lowercased value is the one stored.
        final String sha256 = object.optString("sha256", "").toLowerCase();
        // Check HTTPS
        if (rawUrl == null || rawUrl.isEmpty()) {
            return null;
        }
        final URI uri;
        // URI.create throws on malformed syntax and the catch turns that into a null result. A URI
        // without an authority has a null host and is also rejected.
        try {
            uri = URI.create(rawUrl);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                return null;
            }
            if (uri.getHost().isEmpty()) {
                return null;
            }
        } catch (Throwable ignore) {
            return null;
        }
        if (!HEX_64_PATTERN.matcher(sha256).matches()) {
            return null;
        }

        final long sizeBytes = object.optLong("size_bytes", 0L);
        // The upper bound is 16 MiB (16 × 1024 × 1024 = 16,777,216 bytes). A missing field reads
        // as 0 and fails the lower bound.
        if (sizeBytes <= 0L || sizeBytes > 16L * 1024L * 1024L) {
            return null;
        }

        final Integer minSdk = readInt(object.opt("min_sdk_version_code"));
        final Integer maxSdk = readInt(object.opt("max_sdk_version_code"));
        // Both bounds must be present and positive, and equal bounds are allowed, so min 21 and
        // max 21 accepts a single SDK version.
        if (minSdk == null || maxSdk == null || minSdk > maxSdk) {
            return null;
        }

        final String compatibilityId = object.optString("host_compatibility_id", "");
        if (!HEX_64_PATTERN.matcher(compatibilityId).matches()) {
            return null;
        }

        return new BundleDescriptor(id, rawUrl, version, sha256, sizeBytes, minSdk, maxSdk, compatibilityId);
    }

    /**
     * Accepts only values held as Integer or Long, so quoted numbers and fractional values give
     * null. The range check keeps the result within 1..Integer.MAX_VALUE, so a Long such as
     * 3,000,000,000 is rejected rather than being wrapped by the int cast.
     */
    private static Integer readInt(final Object value) {
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            return null;
        }

        final long longValue = ((Number) value).longValue();
        if (longValue <= 0L || longValue > Integer.MAX_VALUE) {
            return null;
        }
        return (int) longValue;
    }

    /**
     * Parse a descriptor array strictly:
     * Skip invalid items, deduplicate by id (keep the first one), return empty list on JSON parsing failure.
     */
    public static List<BundleDescriptor> parseList(final String json) {
        if (json == null || json.isEmpty()) {
            return Collections.emptyList();
        }

        final List<BundleDescriptor> result = new ArrayList<>();
        final HashSet<String> ids = new HashSet<>();
        try {
            // A malformed array makes the constructor throw, and the catch then drops any
            // descriptors already collected and returns an empty list.
            final JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not objects, such as numbers or nulls, are skipped.
                final JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }

                final BundleDescriptor descriptor = BundleDescriptor.parse(item);
                if (descriptor == null) {
                    continue;
                }

                // Deduplication runs after validation, so an invalid first entry does not block a
                // later valid entry with the same id.
                if (!ids.add(descriptor.id)) {
                    // Duplicate id, keeping the first one
                    continue;
                }

                result.add(descriptor);
            }
        } catch (final Throwable throwable) {
            return Collections.emptyList();
        }

        return result;
    }
}
