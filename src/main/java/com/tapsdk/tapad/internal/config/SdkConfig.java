package com.tapsdk.tapad.internal.config;

import android.content.Context;

import com.tapsdk.tapad.internal.SdkContext;

/**
 * SDK-wide setup the runtime needs before it starts.
 */
public final class SdkConfig {
    public static final SdkConfig instance = new SdkConfig();

    private SdkConfig() {
    }

    /** Keeps the first application context as the runtime's fallback context. */
    public synchronized void init(Context ctx) {
        if (SdkContext.appContext == null) {
            Context app = ctx.getApplicationContext();
            SdkContext.appContext = app != null ? app : ctx;
        }
    }
}
