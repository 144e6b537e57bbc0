/*
 * Wraps an init listener and posts each callback to the main looper, so the delegate runs on the
 * main thread whichever thread reported. The error code and message are captured when the callback
 * is called.
 */
package com.tapsdk.tapad.group;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers each init result to the app's listener on the main thread.
 */
public final class MainThreadInitListener implements DirichletSdk.InitListener {
    private final DirichletSdk.InitListener delegate;
    private final Handler main = new Handler(Looper.getMainLooper());

    public MainThreadInitListener(DirichletSdk.InitListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onInitSuccess() {
        main.post(delegate::onInitSuccess);
    }

    @Override
    public void onInitFail(int errorCode, String errorMessage) {
        main.post(() -> delegate.onInitFail(errorCode, errorMessage));
    }
}
