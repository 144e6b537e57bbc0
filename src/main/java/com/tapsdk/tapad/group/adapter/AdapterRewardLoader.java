/*
 * Loader contract for reward videos, taking the reward-specific load request.
 */
package com.tapsdk.tapad.group.adapter;

import android.content.Context;

public interface AdapterRewardLoader {
    void load(Context context, AdapterRewardLoadRequest request, AdapterLoadCallback callback);
}
