package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.adapter.AdapterSession;

/**
 * Shows the ad bound to the request. Show, click and close reach the listener
 * only after the core acknowledged them on the lease.
 */
abstract class AutoAdCallback<L extends DirichletAdNative.AutoAdListener>
        implements BannerLoadCallback, AdapterSession.EventListener {
    public final MediationAutoPoolShell shell;
    public final L listener;
    public volatile Lease lease;

    AutoAdCallback(MediationAutoPoolShell shell, L listener) {
        this.shell = shell;
        this.listener = listener;
    }

    /**
     * False when the provider is not this callback's ad kind or could not be shown.
     */
    abstract boolean show(Object provider);

    @Override
    public void onBind(Object provider, Lease lease) {
        this.lease = lease;
        // An ad that cannot be shown gives its lease back and the caller hears an error.
        if (!show(provider)) {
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

    final void ack(String event, boolean providerValid, Runnable then) {
        Lease current = lease;
        shell.ackLeaseThen(current.pool, current.handle, current.leaseId, event, providerValid,
                listener == null ? null : then);
    }
}
