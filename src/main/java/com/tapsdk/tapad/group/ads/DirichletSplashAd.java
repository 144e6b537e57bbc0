package com.tapsdk.tapad.group.ads;

import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterSession;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import java.util.Map;

public final class DirichletSplashAd {
    public final AdSessionWrapper wrapper;

    public DirichletSplashAd(AdSessionWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void destroy() {
        wrapper.destroy();
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return wrapper.getExtraInfo();
    }

    /**
     * False when the ad is no longer valid or its show was not admitted.
     */
    public boolean show(ViewGroup container, AdapterSession.EventListener listener) {
        if (!wrapper.admitShow()) return false;
        wrapper.session.setEventListener(listener);
        ((AdapterSplashSession) wrapper.session).show(container);
        return true;
    }
}
