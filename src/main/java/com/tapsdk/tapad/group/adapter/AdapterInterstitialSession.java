/*
 * Adapter session for interstitials, shown over the given activity.
 */
package com.tapsdk.tapad.group.adapter;

import android.app.Activity;

public interface AdapterInterstitialSession extends AdapterSession {
    void show(Activity activity);
}
