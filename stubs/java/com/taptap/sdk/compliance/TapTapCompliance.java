package com.taptap.sdk.compliance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

// Stand-in for the compliance (play-time check) service: startup answers code 500 (the player may
// play) on the main thread. For tries, -Dtaptap.compliance=<code> gives that code instead.
public final class TapTapCompliance {
    private static TapTapComplianceCallback callback;

    public static void registerComplianceCallback(TapTapComplianceCallback complianceCallback) {
        callback = complianceCallback;
    }

    public static void startup(Activity activity, String userIdentifier) {
        int code = Integer.getInteger("taptap.compliance", 500);
        TapTapComplianceCallback target = callback;
        if (target == null) return;
        new Handler(Looper.getMainLooper()).post(
            () -> target.onComplianceResult(code, Collections.singletonMap("userIdentifier", userIdentifier))
        );
    }
}
