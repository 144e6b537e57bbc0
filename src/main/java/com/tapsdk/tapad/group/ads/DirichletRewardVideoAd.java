/*
 * Reward video ad handed to the app. show sets the listener and shows over the activity only after
 * a show is admitted, and returns false otherwise.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterSession;

public final class DirichletRewardVideoAd extends DirichletAd {

    public DirichletRewardVideoAd(AdSessionWrapper wrapper) {
        super(wrapper);
    }

    public boolean show(Activity activity, AdapterSession.EventListener listener) {
        return showIfAdmitted(listener, () -> ((AdapterRewardSession) wrapper.session).show(activity));
    }
}
