/*
 * Relays the outcome of one splash load to the mediation shell. A loaded ad goes to deliverObject
 * and an error goes to failLoad, each tagged with the pool and load id fixed at construction so
 * the shell can match the result to its request.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.DirichletSplashAd;

/**
 * Splash listener forwarder.
 */
public final class SplashAdForwarder implements DirichletAdNative.SplashAdListener {

    public final MediationAutoPoolShell shell;
    public final MediationPool pool;
    public final long loadId;

    public SplashAdForwarder(MediationAutoPoolShell shell, MediationPool pool, long loadId) {
        this.shell = shell;
        this.pool = pool;
        this.loadId = loadId;
    }

    @Override
    public final void onSplashAdLoad(DirichletSplashAd ad) {
        shell.deliverObject(pool, loadId, ad);
    }

    @Override
    public final void onError(int code, String msg) {
        shell.failLoad(pool, loadId, code, msg);
    }
}
