/*
 * Banner ad handed to the app. Its listener setup maps the adapter's show, click and close events
 * onto a banner listener, and getBannerView admits a show before it returns the adapter's view.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterSession;

public final class DirichletBannerAd extends DirichletAd {

    public DirichletBannerAd(AdSessionWrapper wrapper) {
        super(wrapper);
    }

    public void setBannerInteractionListener(BannerInteractionListener listener) {
        // A null listener clears the session's event listener. Reward events are dropped because
        // the banner listener has no reward callback.
        wrapper.session.setEventListener(listener == null ? null : new AdapterSession.EventListener() {
            @Override
            public void onShow() {
                listener.onAdShow();
            }

            @Override
            public void onClick() {
                listener.onAdClick();
            }

            @Override
            public void onReward(boolean verified, int amount, String name) {
            }

            @Override
            public void onClose() {
                listener.onAdClose();
            }
        });
    }

    /**
     * The view to put on screen, or null when the ad is invalid or its show was not admitted.
     */
    public View getBannerView() {
        // Each admitted call takes one show from the lease, so two calls use two shows. The
        // session must be an AdapterBannerSession, or the cast throws.
        return wrapper.admitShow() ? ((AdapterBannerSession) wrapper.session).getBannerView() : null;
    }

    public interface BannerInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }
}
