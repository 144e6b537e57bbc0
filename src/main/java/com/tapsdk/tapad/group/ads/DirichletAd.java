package com.tapsdk.tapad.group.ads;

import com.tapsdk.tapad.group.adapter.AdapterSession;

import java.util.Map;

/**
 * An ad handed to the app, backed by one adapter session.
 */
abstract class DirichletAd {
    public final AdSessionWrapper wrapper;

    DirichletAd(AdSessionWrapper wrapper) {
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
    final boolean showIfAdmitted(AdapterSession.EventListener listener, Runnable show) {
        if (!wrapper.admitShow()) return false;
        wrapper.session.setEventListener(listener);
        show.run();
        return true;
    }
}
