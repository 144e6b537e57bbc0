package com.tapsdk.tapad.internal.runtime.image;

import android.net.Uri;

/**
 * Where an image comes from: an http(s) URL.
 */
public final class ImageSource {
    public final String url;

    private ImageSource(String url) {
        this.url = url;
    }

    /** Throws IllegalArgumentException for anything but an http or https URL with a host. */
    public static ImageSource fromUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                || uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("not an http(s) image url");
        }
        return new ImageSource(url);
    }
}
