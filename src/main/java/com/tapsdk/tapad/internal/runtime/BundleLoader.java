package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.bundle.BundleDescriptor;

import java.util.List;
import java.util.Set;

/** Starts loading the configured bundles; active ids stay on their embedded copy. */
public interface BundleLoader {
    void load(Context context, List<BundleDescriptor> configured, Set<String> active);
}
