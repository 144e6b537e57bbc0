package com.tapsdk.tapad.internal.runtime;

/**
 * Thrown when an asset is larger than its task's maxBytes.
 */
public final class SizeLimitException extends Exception {

    public SizeLimitException() {
        super("asset exceeds maxBytes");
    }
}
