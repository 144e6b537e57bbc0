/*
 * Adapter session for reward videos, shown over the given activity.
 */
package com.tapsdk.tapad.group.adapter;

import android.app.Activity;

public interface AdapterRewardSession extends AdapterSession {
    void show(Activity activity);
}
