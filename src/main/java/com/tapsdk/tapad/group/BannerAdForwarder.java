/*
 * Relays the outcome of one banner load to the mediation shell. A loaded ad goes to deliverObject
 * and an error goes to failLoad, each tagged with the pool and load id fixed at construction so
 * the shell can match the result to its request.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;

/**
 * Banner listener forwarder.
 */
public final class BannerAdForwarder implements DirichletAdNative.BannerAdListener {

    public final MediationAutoPoolShell shell;
    public final MediationPool pool;
    public final long loadId;

    public BannerAdForwarder(MediationAutoPoolShell shell, MediationPool pool, long loadId) {
        this.shell = shell;
        this.pool = pool;
        this.loadId = loadId;
    }

    @Override
    public final void onBannerAdLoad(DirichletBannerAd ad) {
        shell.deliverObject(pool, loadId, ad);
    }

    @Override
    public final void onError(int code, String msg) {
        shell.failLoad(pool, loadId, code, msg);
    }
}
