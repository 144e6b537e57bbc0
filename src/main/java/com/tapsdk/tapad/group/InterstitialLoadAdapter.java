/*
 * The load callback for plain interstitial loads: it wraps the winning candidate in a
 * DirichletInterstitialAd for the listener and passes a failure's code and message on unchanged.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.ads.AdSessionWrapper;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;

/**
 * Turns the scheduler's winning candidate into the public ad and passes it to the listener.
 */
public final class InterstitialLoadAdapter implements AdapterLoadCallback {
    public final DirichletAdNative.InterstitialAdListener listener;

    public InterstitialLoadAdapter(DirichletAdNative.InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoaded(Object winner) {
        // The cast requires the winner to be an AdSessionWrapper; any other object throws
        // ClassCastException here.
        listener.onInterstitialAdLoad(new DirichletInterstitialAd((AdSessionWrapper) winner));
    }

    @Override
    public void onFailed(int code, String message) {
        listener.onError(code, message);
    }
}
