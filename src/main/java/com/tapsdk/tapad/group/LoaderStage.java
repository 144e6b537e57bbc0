package com.tapsdk.tapad.group;

import android.content.Context;

import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;

/**
 * Calls the adapter's own loader with the request built for its type.
 */
public interface LoaderStage {
    void load(Context context, RouteConfig route, DirichletAdRequest request, AdapterLoadCallback callback);
}
