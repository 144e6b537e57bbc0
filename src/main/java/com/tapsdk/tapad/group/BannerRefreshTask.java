/*
 * Each run calls load on the banner slot given at construction.
 */
package com.tapsdk.tapad.group;

public final class BannerRefreshTask implements Runnable {
    public final BannerSlot slot;

    public BannerRefreshTask(BannerSlot slot) {
        this.slot = slot;
    }

    @Override
    public void run() {
        slot.load();
    }
}
