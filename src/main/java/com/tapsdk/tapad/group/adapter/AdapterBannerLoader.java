/*
 * Loader contract for banner ads: it loads from a base request and reports through the callback.
 */
package com.tapsdk.tapad.group.adapter;

import android.content.Context;

public interface AdapterBannerLoader {
    void load(Context context, AdapterLoadRequest request, AdapterLoadCallback callback);
}
