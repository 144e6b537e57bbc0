/*
 * The auto-ad callback for interstitials. Showing succeeds only when the bound provider is a
 * DirichletInterstitialAd, the activity is still usable and the ad's own show accepts; otherwise
 * the base class releases the lease and reports 200004.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;

import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.internal.utils.ActivityUtils;

/**
 * Shows the interstitial bound to the request.
 */
public final class InterstitialCallback extends AutoAdCallback<DirichletAdNative.InterstitialAutoAdListener> {
    public final Activity activity;

    public InterstitialCallback(MediationAutoPoolShell shell, Activity activity,
                                DirichletAdNative.InterstitialAutoAdListener listener) {
        super(shell, listener);
        this.activity = activity;
    }

    @Override
    boolean show(Object provider) {
        // The checks short-circuit, so the ad's show runs only for a usable activity, and this
        // callback receives the ad's events.
        return provider instanceof DirichletInterstitialAd && !ActivityUtils.isUnavailable(activity)
                && ((DirichletInterstitialAd) provider).show(activity, this);
    }
}
