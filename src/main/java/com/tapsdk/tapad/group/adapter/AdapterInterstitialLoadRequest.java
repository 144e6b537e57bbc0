/*
 * Interstitial load parameters: the shared base request plus the screen type and the native-render
 * and double-window flags. Every field is final and set once by the constructor.
 */
package com.tapsdk.tapad.group.adapter;

public final class AdapterInterstitialLoadRequest {
    public final AdapterLoadRequest base;
    public final int screenType;
    public final boolean nativeRender;
    public final boolean doubleWindow;

    public AdapterInterstitialLoadRequest(AdapterLoadRequest base, int screenType, boolean nativeRender,
                                          boolean doubleWindow) {
        this.base = base;
        this.screenType = screenType;
        this.nativeRender = nativeRender;
        this.doubleWindow = doubleWindow;
    }
}
