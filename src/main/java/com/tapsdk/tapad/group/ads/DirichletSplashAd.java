/*
 * Splash ad handed to the app. show sets the listener and shows in the container only after a show
 * is admitted, and returns false otherwise.
 */
package com.tapsdk.tapad.group.ads;

import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterSession;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

public final class DirichletSplashAd extends DirichletAd {

    public DirichletSplashAd(AdSessionWrapper wrapper) {
        super(wrapper);
    }

    public boolean show(ViewGroup container, AdapterSession.EventListener listener) {
        return showIfAdmitted(listener, () -> ((AdapterSplashSession) wrapper.session).show(container));
    }
}
