/*
 * Splash load parameters: the base request, image size and mode, native-render flag, splash mode
 * and timeout, and the double-window flag. Each value is stored unchecked as given, so ranges and
 * defaults are left to the caller and the loader.
 */
package com.tapsdk.tapad.group.adapter;

public final class AdapterSplashLoadRequest {
    public final AdapterLoadRequest base;
    public final int imageWidth;
    public final int imageHeight;
    public final int imageMode;
    public final boolean nativeRender;
    public final int splashMode;
    public final int splashTimeout;
    public final boolean doubleWindow;

    public AdapterSplashLoadRequest(AdapterLoadRequest base, int imageWidth, int imageHeight, int imageMode,
                                    boolean nativeRender, int splashMode, int splashTimeout, boolean doubleWindow) {
        this.base = base;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.imageMode = imageMode;
        this.nativeRender = nativeRender;
        this.splashMode = splashMode;
        this.splashTimeout = splashTimeout;
        this.doubleWindow = doubleWindow;
    }
}
