package com.tapsdk.tapad.group.ads;

import android.content.Context;

/**
 * The application context the ads run in, set at init.
 */
public final class AdsEnvironment {
    public static final AdsEnvironment INSTANCE = new AdsEnvironment();

    public volatile Context context;

    private AdsEnvironment() {
    }

    public void init(Context ctx) {
        context = ctx;
    }
}
