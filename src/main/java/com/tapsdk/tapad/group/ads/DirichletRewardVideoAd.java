package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterSession;

import java.util.Map;

public final class DirichletRewardVideoAd {
    public final AdSessionWrapper wrapper;

    public DirichletRewardVideoAd(AdSessionWrapper wrapper) {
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

    /**
     * False when the ad is no longer valid or its show was not admitted.
     */
    public boolean show(Activity activity, AdapterSession.EventListener listener) {
        if (!wrapper.admitShow()) return false;
        wrapper.session.setEventListener(listener);
        ((AdapterRewardSession) wrapper.session).show(activity);
        return true;
    }
}
