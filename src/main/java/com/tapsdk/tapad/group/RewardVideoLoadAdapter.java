/*
 * Adapter load callback for reward videos. A loaded winner becomes a DirichletRewardVideoAd for
 * the listener; a failure passes through with its code and message.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.ads.AdSessionWrapper;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

/**
 * Turns the scheduler's winning candidate into the public ad and passes it to the listener.
 */
public final class RewardVideoLoadAdapter implements AdapterLoadCallback {
    public final DirichletAdNative.RewardVideoAdListener listener;

    public RewardVideoLoadAdapter(DirichletAdNative.RewardVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoaded(Object winner) {
        // The winner must be an AdSessionWrapper; any other type throws ClassCastException here.
        listener.onRewardVideoAdLoad(new DirichletRewardVideoAd((AdSessionWrapper) winner));
    }

    @Override
    public void onFailed(int code, String message) {
        listener.onError(code, message);
    }
}
