package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.DirichletSplashAd;

/**
 * Splash listener forwarder.
 */
public final class SplashAdForwarder implements DirichletAdNative.SplashAdListener {

    /**
     * Fixed at construction. Each callback reaches the shell tagged with this pool and load id, so
     * results stay tied to their load.
     */
    public final MediationAutoPoolShell shell;
    public final MediationPool pending;
    public final long loadId;

    public SplashAdForwarder(MediationAutoPoolShell shell, MediationPool pending, long loadId) {
        this.shell = shell;
        this.pending = pending;
        this.loadId = loadId;
    }

    @Override
    public final void onSplashAdLoad(DirichletSplashAd ad) {
        shell.deliverObject(pending, loadId, ad);
    }

    @Override
    public final void onError(int code, String msg) {
        shell.failLoad(pending, loadId, code, msg);
    }
}
