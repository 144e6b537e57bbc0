package com.tapsdk.tapad.internal.runtime.bundle;

import java.util.regex.Pattern;

/** Bundle ids name files under the private bundles directory: lowercase letters, digits, '_'. */
public final class BundleIdValidator {
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9_]{0,31}");

    public static boolean isValid(String id) {
        return id != null && ID.matcher(id).matches();
    }
}
