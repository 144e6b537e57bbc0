package com.tapsdk.tapad.internal.runtime.image;

import android.graphics.Bitmap;

/**
 * Hears the end of an image load on the main thread: a bitmap, or null and the error.
 */
public interface ImageCallback {

    void onResult(ImageTask task, Bitmap bitmap, Exception error);
}
