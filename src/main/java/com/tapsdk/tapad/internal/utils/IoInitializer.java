package com.tapsdk.tapad.internal.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * The IO step of init: the SDK's private directory must exist and be writable.
 */
public final class IoInitializer {
    public static final IoInitializer INSTANCE = new IoInitializer();

    private IoInitializer() {
    }

    public void init(Context ctx) throws IOException {
        File dir = new File(ctx.getFilesDir(), "dirichlet");
        if (!dir.isDirectory() && !dir.mkdirs() || !dir.canWrite()) {
            throw new IOException("SDK directory unavailable: " + dir);
        }
    }
}
