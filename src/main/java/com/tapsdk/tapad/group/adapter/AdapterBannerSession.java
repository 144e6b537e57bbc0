/*
 * Adapter session for banners, exposing the view to place on screen.
 */
package com.tapsdk.tapad.group.adapter;

import android.view.View;

public interface AdapterBannerSession extends AdapterSession {
    View getBannerView();
}
