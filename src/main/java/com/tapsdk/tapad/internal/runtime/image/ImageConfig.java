package com.tapsdk.tapad.internal.runtime.image;

/**
 * How one image load decodes its image.
 */
public final class ImageConfig {
    public final ImageOptions options;

    public ImageConfig(ImageOptions options) {
        this.options = options != null ? options : new ImageOptions();
    }
}
