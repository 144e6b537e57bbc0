/*
 * Auto-pool callback that shows a reward video in the given activity and passes reward events to
 * the listener through the acknowledgement step inherited from AutoAdCallback.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;

import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.internal.utils.ActivityUtils;

/**
 * Shows the reward video bound to the request; the reward, too, waits for the core's acknowledgement.
 */
public final class RewardCallback extends AutoAdCallback<DirichletAdNative.RewardVideoAutoAdListener> {
    public final Activity activity;

    public RewardCallback(MediationAutoPoolShell shell, Activity activity,
                          DirichletAdNative.RewardVideoAutoAdListener listener) {
        super(shell, listener);
        this.activity = activity;
    }

    @Override
    boolean show(Object provider) {
        // Returns false without showing when the provider is not a reward video or the activity is
        // unavailable. Otherwise the ad's own admission decides, with this callback as its event
        // listener.
        return provider instanceof DirichletRewardVideoAd && !ActivityUtils.isUnavailable(activity)
                && ((DirichletRewardVideoAd) provider).show(activity, this);
    }

    @Override
    public void onReward(boolean verified, int amount, String name) {
        // The listener always gets 0 and an empty string for its last two arguments.
        ack("reward", true, () -> listener.onRewardVerify(verified, amount, name, 0, ""));
    }
}
