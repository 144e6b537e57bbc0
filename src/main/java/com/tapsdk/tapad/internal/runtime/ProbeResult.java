package com.tapsdk.tapad.internal.runtime;

/**
 * What probing an asset found: whether it is usable, its size, duration and MIME type.
 */
public final class ProbeResult {
    public final boolean valid;
    public final int width;
    public final int height;
    public final long durationMs;
    public final String mimeType;

    public ProbeResult(boolean valid, int width, int height, long durationMs, String mimeType) {
        this.valid = valid;
        this.width = width;
        this.height = height;
        this.durationMs = durationMs;
        this.mimeType = mimeType;
    }
}
