/*
 * Auto-pool callback that shows a splash ad inside the given container.
 */
package com.tapsdk.tapad.group;

import android.view.ViewGroup;

import com.tapsdk.tapad.group.ads.DirichletSplashAd;

/**
 * Shows the splash bound to the request.
 */
public final class SplashCallback extends AutoAdCallback<DirichletAdNative.SplashAutoAdListener> {
    public final ViewGroup container;

    public SplashCallback(MediationAutoPoolShell shell, ViewGroup container,
                          DirichletAdNative.SplashAutoAdListener listener) {
        super(shell, listener);
        this.container = container;
    }

    @Override
    boolean show(Object provider) {
        // Only a DirichletSplashAd can be shown. That ad then applies its own show admission and
        // registers this callback for its events.
        return provider instanceof DirichletSplashAd && ((DirichletSplashAd) provider).show(container, this);
    }
}
