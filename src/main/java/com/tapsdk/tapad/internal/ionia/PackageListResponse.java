package com.tapsdk.tapad.internal.ionia;

import java.util.List;

/** Answer to an installed-package query; code 1 means the list was read. */
public final class PackageListResponse {
    public static final int CODE_OK = 1;

    public final int code;
    public final List<InstalledPackage> packages;

    public PackageListResponse(int code, List<InstalledPackage> packages) {
        this.code = code;
        this.packages = packages;
    }
}
