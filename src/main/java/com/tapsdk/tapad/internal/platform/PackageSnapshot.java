package com.tapsdk.tapad.internal.platform;

import java.util.Collections;
import java.util.List;

/** Installed package names read under one config key (0: none). */
public final class PackageSnapshot {
    public static final PackageSnapshot EMPTY = new PackageSnapshot(0L, Collections.emptyList());

    public final long key;
    public final List<String> packages;

    public PackageSnapshot(long key, List<String> packages) {
        this.key = key;
        this.packages = packages;
    }
}
