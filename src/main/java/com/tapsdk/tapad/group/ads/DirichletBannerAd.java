package com.tapsdk.tapad.group.ads;

import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterSession;

import java.util.Map;

public final class DirichletBannerAd {
    public final AdSessionWrapper wrapper;

    public DirichletBannerAd(AdSessionWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public boolean isValid() {
        return wrapper.isValid();
    }

    public void destroy() {
        wrapper.destroy();
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return wrapper.getExtraInfo();
    }

    public void setBannerInteractionListener(BannerInteractionListener listener) {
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
        return wrapper.admitShow() ? ((AdapterBannerSession) wrapper.session).getBannerView() : null;
    }

    public interface BannerInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }
}
