package com.tapsdk.tapad.group.adapter;

import java.util.Map;

/**
 * What every loaded adapter session offers: validity, extras, events and destruction.
 */
public interface AdapterSession {
    boolean isValid();

    Map<String, Object> getExtraInfo();

    void setEventListener(EventListener listener);

    void destroy();

    /**
     * Events an adapter reports while its ad is on screen.
     */
    interface EventListener {
        void onShow();

        void onClick();

        void onReward(boolean verified, int amount, String name);

        void onClose();
    }
}
