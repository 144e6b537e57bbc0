package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

/**
 * Reward-video listener forwarder.
 */
public final class RewardVideoAdForwarder implements DirichletAdNative.RewardVideoAdListener {

    /**
     * Fixed at construction. Each callback reaches the shell tagged with this pool and load id, so
     * the shell can match it to its own load.
     */
    public final MediationAutoPoolShell shell;
    public final MediationPool pending;
    public final long loadId;

    public RewardVideoAdForwarder(MediationAutoPoolShell shell, MediationPool pending, long loadId) {
        this.shell = shell;
        this.pending = pending;
        this.loadId = loadId;
    }

    @Override
    public final void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
        shell.deliverObject(pending, loadId, ad);
    }

    @Override
    public final void onError(int code, String msg) {
        shell.failLoad(pending, loadId, code, msg);
    }
}
