package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

/** Loads one bundle's module on the runtime thread ahead of its first use. */
public final class BundlePreloader {
    public final String bundleId;

    public BundlePreloader(Context context, String bundleId) {
        this.bundleId = bundleId;
    }

    /** Does nothing while the runtime is not running; a bundle that fails loads again on use. */
    public void preload() {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.post(() -> {
            try {
                runtime.loadModule(bundleId);
            } catch (RuntimeException ignored) {
            }
        });
    }
}
