/*
 * Loader contract for interstitials, taking the interstitial-specific load request.
 */
package com.tapsdk.tapad.group.adapter;

import android.content.Context;

public interface AdapterInterstitialLoader {
    void load(Context context, AdapterInterstitialLoadRequest request, AdapterLoadCallback callback);
}
