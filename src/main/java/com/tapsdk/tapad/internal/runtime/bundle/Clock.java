package com.tapsdk.tapad.internal.runtime.bundle;

/** Wall time in milliseconds for the bundle registry. */
public interface Clock {
    long now();
}
