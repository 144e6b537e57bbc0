package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;

/**
 * Interstitial listener forwarder.
 */
public final class InterstitialAdForwarder implements DirichletAdNative.InterstitialAdListener {

    /**
     * Fixed at construction. Every callback reaches the shell tagged with this pool and load id,
     * so the result stays tied to its load.
     */
    public final MediationAutoPoolShell shell;
    public final MediationPool pending;
    public final long loadId;

    public InterstitialAdForwarder(MediationAutoPoolShell shell, MediationPool pending, long loadId) {
        this.shell = shell;
        this.pending = pending;
        this.loadId = loadId;
    }

    @Override
    public final void onInterstitialAdLoad(DirichletInterstitialAd ad) {
        shell.deliverObject(pending, loadId, ad);
    }

    @Override
    public final void onError(int code, String msg) {
        shell.failLoad(pending, loadId, code, msg);
    }
}
