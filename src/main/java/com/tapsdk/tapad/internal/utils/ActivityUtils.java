package com.tapsdk.tapad.internal.utils;

import android.app.Activity;

public final class ActivityUtils {
    /**
     * True for a missing, finishing or destroyed activity.
     */
    public static boolean isUnavailable(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
