/*
 * Relays show, click and close events from one banner to the slot's host listener, and only while
 * the lease the relay was built for is still the slot's current lease. Show and close first pass
 * the lease handle and id to shell.ackLeaseThen, and the host work runs in the callback handed to
 * it. The show path also schedules a BannerRefreshTask after the lease's refresh interval. A click
 * is forwarded at once, after an extra shell-side lease check.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;

/**
 * 横幅展示与交互统一回调中继。
 */
public final class BannerInteractionRelay implements DirichletBannerAd.BannerInteractionListener {

    public final BannerLoadResultHandler owner;
    public final Lease lease;

    public BannerInteractionRelay(BannerLoadResultHandler owner, Lease lease) {
        this.owner = owner;
        this.lease = lease;
    }

    /**
     * Rechecks the lease when the callback runs, so a lease replaced in the meantime neither
     * notifies the host nor schedules a refresh; e.g. an interval of 30000 posts a refresh 30 s
     * after show, and 0 disables it.
     */
    public void handleShown(Lease lease) {
        BannerSlot slot = owner.slot;
        if (slot.current == lease) {
            if (slot.listener != null) {
                slot.listener.onAdShow();
            }
            long refreshInterval = lease.refreshIntervalMs;
            if (!slot.released.get() && refreshInterval > 0L) {
                slot.shell.mainHandler.postDelayed(new BannerRefreshTask(slot), refreshInterval);
            }
        }
    }

    @Override
    public void onAdShow() {
        BannerSlot slot = owner.slot;
        if (slot.current != lease) {
            return;
        }
        // 租约确认后才向宿主转发展示回调。
        slot.shell.ackLeaseThen(slot.placement, lease.handle, lease.leaseId, "shown", true,
                () -> handleShown(lease));
    }

    @Override
    public void onAdClick() {
        Lease current = owner.slot.current;
        if (current != lease
                || !MediationAutoPoolShell.isLeaseCurrent(owner.slot.shell, lease)) {
            return;
        }
        DirichletAdNative.BannerAutoAdListener listener = owner.slot.listener;
        if (listener != null) {
            listener.onAdClick();
        }
    }

    @Override
    public void onAdClose() {
        BannerSlot slot = owner.slot;
        if (slot.current != lease) {
            return;
        }
        // current is cleared before release() so that release(), which acks any current lease with
        // "release", does not ack this closed lease a second time.
        Runnable closeTask = () -> {
            BannerSlot currentSlot = owner.slot;
            if (currentSlot.current == lease) {
                currentSlot.current = null;
                currentSlot.release();
                if (currentSlot.listener != null) {
                    currentSlot.listener.onAdClose();
                }
            }
        };
        slot.shell.ackLeaseThen(slot.placement, lease.handle, lease.leaseId, "close", false, closeTask);
    }
}
