package com.tapsdk.tapad;

/**
 * An ad native of the optional adapter library, as its holder keeps one per context.
 */
public interface TapAdNative {
}
