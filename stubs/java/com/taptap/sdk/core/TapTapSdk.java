package com.taptap.sdk.core;

import android.content.Context;
import android.util.Log;

import com.taptap.sdk.achievement.options.TapTapAchievementOptions;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;

// Stand-in for the sign-in SDK's start: keeps the context under which the other stand-ins keep
// their state on the device (preferences, files).
public final class TapTapSdk {
    private static Context context;

    public static void init(
        Context context,
        TapTapSdkOptions options,
        TapTapComplianceOptions complianceOptions,
        TapTapAchievementOptions achievementOptions
    ) {
        TapTapSdk.context = context;
        Log.i("TapTapSdk", "started for client " + options.clientId);
    }

    /** The context init was given; null before init. */
    public static Context context() {
        return context;
    }
}
