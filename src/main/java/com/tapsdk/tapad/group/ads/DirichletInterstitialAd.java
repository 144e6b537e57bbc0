/*
 * Interstitial ad handed to the app. show returns false without touching the session unless a show
 * is admitted; otherwise it sets the listener and shows over the activity.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterSession;

public final class DirichletInterstitialAd extends DirichletAd {

    public DirichletInterstitialAd(AdSessionWrapper wrapper) {
        super(wrapper);
    }

    public boolean show(Activity activity, AdapterSession.EventListener listener) {
        return showIfAdmitted(listener, () -> ((AdapterInterstitialSession) wrapper.session).show(activity));
    }
}
