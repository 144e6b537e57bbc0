package com.tapsdk.tapad.internal.ionia;

/** One installed package; excluded ones (system apps, the app itself) are not reported. */
public final class InstalledPackage {
    public final String packageName;
    public final boolean excluded;

    public InstalledPackage(String packageName, boolean excluded) {
        this.packageName = packageName;
        this.excluded = excluded;
    }
}
