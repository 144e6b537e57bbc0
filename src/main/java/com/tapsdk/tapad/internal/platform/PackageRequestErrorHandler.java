package com.tapsdk.tapad.internal.platform;

import android.util.Log;

import com.tapsdk.tapad.internal.ionia.AdConfigStore;
import com.tapsdk.tapad.internal.ionia.PackageListResponse;

/** Answers a failed package query: no response, so no packages are reported for it. */
public final class PackageRequestErrorHandler {
    private final DeviceInfoProvider provider;
    private final long invalidationKey;
    private final long requestKey;
    private final AdConfigStore config;

    public PackageRequestErrorHandler(DeviceInfoProvider provider, long invalidationKey,
                                      long requestKey, AdConfigStore config) {
        this.provider = provider;
        this.invalidationKey = invalidationKey;
        this.requestKey = requestKey;
        this.config = config;
    }

    /** Only the failure of a request that is still current is logged. */
    public PackageListResponse onError(Throwable t) {
        if (provider.isPackageRequestCurrent(invalidationKey, requestKey, config))
            Log.w("DeviceInfoProvider", "installed package query failed", t);
        return null;
    }
}
