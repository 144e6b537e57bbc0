package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.ads.AdSessionWrapper;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

/**
 * Turns the scheduler's winning candidate into the public ad and passes it to the listener.
 */
public final class SplashLoadAdapter implements AdapterLoadCallback {
    public final DirichletAdNative.SplashAdListener listener;

    public SplashLoadAdapter(DirichletAdNative.SplashAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoaded(Object winner) {
        listener.onSplashAdLoad(new DirichletSplashAd((AdSessionWrapper) winner));
    }

    @Override
    public void onFailed(int code, String message) {
        listener.onError(code, message);
    }
}
