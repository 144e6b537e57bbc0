/*
 * Listens for a single network location fix for DeviceInfoProvider and then unregisters itself.
 * The provider installs it as pendingListener and offers it the last known location before
 * registering it for updates. An accepted fix is stored in provider.lastFix. cancel, reached on a
 * valid fix, the timeout, a disabled provider, or invalidation, clears pendingListener, completes
 * the location cache key, and removes updates.
 */
package com.tapsdk.tapad.internal.platform;

import android.Manifest;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.tapsdk.tapad.internal.utils.PermissionUtils;

/**
 * A single listener used to update a single network location fix.
 *
 */
public final class SingleLocationListener implements LocationListener {
    public final DeviceInfoProvider provider;
    public final long cacheKey;
    public final long requestGeneration;
    /**
     * Posted by requestLocation with LOCATION_TIMEOUT_MS delay; it ends the request if no accepted
     * fix arrives first.
     */
    public final Runnable timeoutTask = this::cancel;
    public final int requiredAccuracy;

    /**
     * Example: a listener created with fine permission (requiredAccuracy 2) becomes invalid once
     * only coarse remains, since 2 > 1, while one created with coarse (1) stays valid if fine is
     * granted later.
     */
    public final boolean isValid() {
        if (provider.pendingListener != this
                || requestGeneration != provider.locationGeneration.get()
                || !provider.hasLocationPermission()) {
            return false;
        }

        // 2 = fine location granted, 1 = coarse only, 0 = none
        int accuracy = 0;
        if (provider.context != null) {
            if (PermissionUtils.hasPermission(
                    provider.context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                accuracy = 2;
            } else if (PermissionUtils.hasPermission(
                    provider.context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                accuracy = 1;
            }
        }
        return requiredAccuracy <= accuracy;
    }

    public SingleLocationListener(DeviceInfoProvider provider, long cacheKey, long requestGeneration, int requiredAccuracy) {
        this.provider = provider;
        this.cacheKey = cacheKey;
        this.requestGeneration = requestGeneration;
        this.requiredAccuracy = requiredAccuracy;
    }

    /**
     * Validity is rechecked after building the sample and after storing it, because generation or
     * permission may change in between. A fix stored by an invalid listener is removed again. The
     * return value reports validity, not whether the fix replaced the stored one.
     */
    public final boolean acceptLocation(android.location.Location location) {
        if (!isValid()) return false;
        LocationSample fix = LocationSample.from(location, requestGeneration, requiredAccuracy);
        if (fix == null || !isValid()) return false;
        LocationSample existing = provider.lastFix;
        // A fix from an older generation is always replaced. Within the same generation the stored
        // fix is replaced when its age is negative or over MAX_LOCATION_FIX_AGE_MS, when it was
        // taken at a higher permission level than required, or when the new fix is not older.
        if (existing == null || existing.generation != requestGeneration) {
            provider.lastFix = fix;
        } else {
            long age = android.os.SystemClock.elapsedRealtime() - existing.elapsedRealtime;
            if (age < 0 || age > DeviceInfoProvider.MAX_LOCATION_FIX_AGE_MS
                    || existing.permissionLevel > requiredAccuracy
                    || fix.elapsedRealtime >= existing.elapsedRealtime) {
                provider.lastFix = fix;
            }
        }
        if (!isValid() && provider.lastFix == fix) provider.lastFix = null;
        return isValid();
    }

    @Override
    public final void onLocationChanged(android.location.Location location) {
        // Updates arriving after cancel are ignored; an invalid listener cancels itself, and an
        // accepted fix ends the request.
        if (provider.pendingListener != this) return;
        if (!isValid()) { cancel(); return; }
        if (acceptLocation(location)) cancel();
    }

    @Override
    public final void onStatusChanged(final String providerName, final int status, final Bundle extras) {

    }

    @Override
    public final void onProviderEnabled(final String providerName) {

    }

    @Override
    public final void onProviderDisabled(final String providerName) {
        cancel();
    }

    /**
     * The timeout is removed even when this listener is no longer pending. The rest runs once,
     * because pendingListener is cleared before the cache key is completed.
     */
    public final void cancel() {
        provider.mainHandler.removeCallbacks(timeoutTask);
        if (provider.pendingListener != this) return;
        provider.pendingListener = null;
        provider.locationCache.complete(
                cacheKey,
                Boolean.TRUE);
        LocationManager manager = provider.locationManager;
        if (manager != null)
            try {
                manager.removeUpdates(this);
            } catch (Throwable ignored) {
            }
    }
}
