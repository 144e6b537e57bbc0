/*
 * Adapter session for splash ads, shown inside the given container.
 */
package com.tapsdk.tapad.group.adapter;

import android.view.ViewGroup;

public interface AdapterSplashSession extends AdapterSession {
    void show(ViewGroup container);
}
