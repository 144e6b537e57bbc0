/*
 * Loader contract for splash ads, taking the splash-specific load request.
 */
package com.tapsdk.tapad.group.adapter;

import android.content.Context;

public interface AdapterSplashLoader {
    void load(Context context, AdapterSplashLoadRequest request, AdapterLoadCallback callback);
}
