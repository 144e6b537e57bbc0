package com.tapsdk.tapad.group;

import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterSession;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

/**
 * Shows the splash bound to the request. Show, click and close reach the listener
 * only after the core acknowledged them on the lease.
 */
public final class SplashCallback implements BannerLoadCallback, AdapterSession.EventListener {
    public final MediationAutoPoolShell shell;
    public final ViewGroup container;
    public final DirichletAdNative.SplashAutoAdListener listener;
    public volatile Lease lease;

    public SplashCallback(MediationAutoPoolShell shell, ViewGroup container,
                          DirichletAdNative.SplashAutoAdListener listener) {
        this.shell = shell;
        this.container = container;
        this.listener = listener;
    }

    @Override
    public void onBind(Object provider, Lease lease) {
        this.lease = lease;
        // An ad that cannot be shown gives its lease back and the caller hears an error.
        if (!(provider instanceof DirichletSplashAd)
                || !((DirichletSplashAd) provider).show(container, this)) {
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
