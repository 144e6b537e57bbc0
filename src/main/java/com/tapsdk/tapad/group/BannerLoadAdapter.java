package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.ads.AdSessionWrapper;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;

/**
 * Turns the scheduler's winning candidate into the public ad and passes it to the listener.
 */
public final class BannerLoadAdapter implements AdapterLoadCallback {
    public final DirichletAdNative.BannerAdListener listener;

    public BannerLoadAdapter(DirichletAdNative.BannerAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoaded(Object winner) {
        listener.onBannerAdLoad(new DirichletBannerAd((AdSessionWrapper) winner));
    }

    @Override
    public void onFailed(int code, String message) {
        listener.onError(code, message);
    }
}
