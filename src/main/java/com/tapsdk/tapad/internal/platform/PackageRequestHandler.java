/*
 * Carries the keys a package query started under and passes them, with the query's answer, to the
 * provider's storePackages, so the provider can judge that answer. AdConfigStore reads the
 * provider field to get the context it queries.
 */
package com.tapsdk.tapad.internal.platform;

import com.tapsdk.tapad.internal.ionia.AdConfigStore;
import com.tapsdk.tapad.internal.ionia.PackageListResponse;

/** Hands a package query's answer to the provider with the keys the query started under. */
public final class PackageRequestHandler {
    public final DeviceInfoProvider provider;
    private final long invalidationKey;
    private final long requestKey;
    private final AdConfigStore config;
    private final long cacheKey;

    public PackageRequestHandler(DeviceInfoProvider provider, long invalidationKey,
                                 long requestKey, AdConfigStore config, long cacheKey) {
        this.provider = provider;
        this.invalidationKey = invalidationKey;
        this.requestKey = requestKey;
        this.config = config;
        this.cacheKey = cacheKey;
    }

    /**
     * The response may be null, as the error handler returns for a failed read.
     */
    public void onResponse(PackageListResponse response) {
        provider.storePackages(invalidationKey, requestKey, config, cacheKey, response);
    }
}
