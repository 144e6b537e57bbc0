/*
 * Loader contract for express feed ads, using the base load request.
 */
package com.tapsdk.tapad.group.adapter;

import android.content.Context;

public interface AdapterExpressFeedLoader {
    void load(Context context, AdapterLoadRequest request, AdapterLoadCallback callback);
}
