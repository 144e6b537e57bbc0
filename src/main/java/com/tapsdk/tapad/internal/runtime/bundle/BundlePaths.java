package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Where bundles live: files/dirichlet/bundles/&lt;id&gt;_mediation/{current,previous}.drch, and the
 * download being checked at files/dirichlet/bundles/&lt;id&gt;_mediation.drch.
 */
public final class BundlePaths {

    public static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot resolve bundle path", e);
        }
    }

    public static File bundlesDir(Context ctx) {
        return canonical(new File(ctx.getFilesDir(), "dirichlet/bundles"));
    }

    public static File slotDir(Context ctx, String bundleId) {
        return inBundlesDir(ctx, bundleId, "");
    }

    public static File archive(Context ctx, String bundleId) {
        return inBundlesDir(ctx, bundleId, ".drch");
    }

    private static File inBundlesDir(Context ctx, String bundleId, String suffix) {
        if (!BundleIdValidator.isValid(bundleId)) {
            throw new IllegalArgumentException("invalid bundle slot id");
        }
        File dir = bundlesDir(ctx);
        File file = canonical(new File(dir, bundleId + "_mediation" + suffix));
        if (!dir.equals(file.getParentFile())) {
            throw new IllegalArgumentException("bundle slot escaped private bundle directory");
        }
        return file;
    }
}
