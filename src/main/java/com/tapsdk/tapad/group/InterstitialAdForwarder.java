/*
 * Relays the outcome of one interstitial load to the mediation shell. A loaded ad goes to
 * deliverObject and an error goes to failLoad, each tagged with the pool and load id fixed at
 * construction so the shell can match the result to the load that produced it.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;

/**
 * Interstitial listener forwarder.
 */
public final class InterstitialAdForwarder implements DirichletAdNative.InterstitialAdListener {

    public final MediationAutoPoolShell shell;
    public final MediationPool pool;
    public final long loadId;

    public InterstitialAdForwarder(MediationAutoPoolShell shell, MediationPool pool, long loadId) {
        this.shell = shell;
        this.pool = pool;
        this.loadId = loadId;
    }

    @Override
    public final void onInterstitialAdLoad(DirichletInterstitialAd ad) {
        shell.deliverObject(pool, loadId, ad);
    }

    @Override
    public final void onError(int code, String msg) {
        shell.failLoad(pool, loadId, code, msg);
    }
}
