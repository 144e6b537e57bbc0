package com.tapsdk.tapad.internal.runtime.image;

/**
 * The size an image is wanted at, in pixels; 0 keeps the decoded size.
 */
public final class ImageOptions {
    public int width;
    public int height;
}
