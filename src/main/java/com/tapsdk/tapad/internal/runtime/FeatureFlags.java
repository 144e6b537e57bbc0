package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.platform.DeviceInfoProvider;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Which device facts may be collected, as the custom controller the app gave at init allows.
 * Without a controller nothing is allowed. Each read compares the answers with the last ones seen
 * and runs the change listeners once when they differ (a new controller or a changed answer).
 */
public final class FeatureFlags {
    private static final int LOCATION = 1;
    private static final int PACKAGES = 2;
    private static final int WIFI = 4;
    private static final int SENSORS = 8;
    private static final long CACHE_TTL_MS = 60_000L;

    public static final CopyOnWriteArrayList<Runnable> changeListeners =
            new CopyOnWriteArrayList<>();
    private static final AtomicInteger lastSeen = new AtomicInteger();

    public static boolean isLocationEnabled() {
        return (current() & LOCATION) != 0;
    }

    public static boolean isInstalledPackagesEnabled() {
        return (current() & PACKAGES) != 0;
    }

    public static boolean isWifiBssidEnabled() {
        return (current() & WIFI) != 0;
    }

    public static boolean isWifiSsidEnabled() {
        return (current() & WIFI) != 0;
    }

    public static boolean isSensorsEnabled() {
        return (current() & SENSORS) != 0;
    }

    /** How long a collected fact is reused before it is read again. */
    public static long cacheTtl() {
        return CACHE_TTL_MS;
    }

    private static int current() {
        TapAdCustomController controller = DeviceInfoProvider.customController;
        int flags = 0;
        if (controller != null) {
            if (controller.isCanUseLocation()) flags |= LOCATION;
            if (controller.alist()) flags |= PACKAGES;
            if (controller.isCanUseWifiState()) flags |= WIFI;
            if (controller.isCanUseSensor()) flags |= SENSORS;
        }
        int seen = lastSeen.get();
        // Only the thread that records the change notifies; listeners reading the flags again see
        // no further change.
        if (flags != seen && lastSeen.compareAndSet(seen, flags)) {
            for (Runnable listener : changeListeners) listener.run();
        }
        return flags;
    }
}
