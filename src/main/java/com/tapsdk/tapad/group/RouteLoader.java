package com.tapsdk.tapad.group;

import android.content.Context;

import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;

/**
 * A wrapped adapter loader: loads one route and hands the caller an AdSessionWrapper.
 */
public interface RouteLoader {
    void load(Context context, RouteConfig route, DirichletAdRequest request, AdapterLoadCallback callback);
}
