package com.tapsdk.tapad.group;

import android.app.Activity;

import com.tapsdk.tapad.group.adapter.AdapterSession;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.internal.utils.ActivityUtils;

/**
 * Shows the interstitial bound to the request. Show, click and close reach the listener
 * only after the core acknowledged them on the lease.
 */
public final class InterstitialCallback implements BannerLoadCallback, AdapterSession.EventListener {
    public final MediationAutoPoolShell shell;
    public final Activity activity;
    public final DirichletAdNative.InterstitialAutoAdListener listener;
    public volatile Lease lease;

    public InterstitialCallback(MediationAutoPoolShell shell, Activity activity,
                                DirichletAdNative.InterstitialAutoAdListener listener) {
        this.shell = shell;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onBind(Object provider, Lease lease) {
        this.lease = lease;
        // An ad that cannot be shown gives its lease back and the caller hears an error.
        if (!(provider instanceof DirichletInterstitialAd) || ActivityUtils.isUnavailable(activity)
                || !((DirichletInterstitialAd) provider).show(activity, this)) {
            ack("release", MediationAutoPoolShell.isAdValid(provider), null);
            onFail(200004, "广告已失效");
        }
    }

    @Override
    public void onFail(int code, String detail) {
        if (listener != null) listener.onError(code, detail);
    }

    @Override
    public void onShow() {
        ack("shown", true, () -> listener.onAdShow());
    }

    @Override
    public void onClick() {
        ack("click", true, () -> listener.onAdClick());
    }

    @Override
    public void onReward(boolean verified, int amount, String name) {
    }

    @Override
    public void onClose() {
        ack("close", false, () -> listener.onAdClose());
    }

    private void ack(String event, boolean providerValid, Runnable then) {
        Lease current = lease;
        shell.ackLeaseThen(current.pool, current.handle, current.leaseId, event, providerValid,
                listener == null ? null : then);
    }
}
