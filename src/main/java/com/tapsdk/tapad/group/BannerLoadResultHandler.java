/*
 * Handles the outcome of one load for a slot: onBind puts the provider's view into the slot frame,
 * makes its lease current and releases the lease it replaced. Failures reach the host listener or
 * only schedule a retry refresh.
 */
package com.tapsdk.tapad.group;

import android.view.View;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;

/**
 * 横幅加载结果处理器。
 */
public final class BannerLoadResultHandler implements BannerLoadCallback {

    public final BannerSlot slot;

    public BannerLoadResultHandler(BannerSlot slot) {
        this.slot = slot;
    }

    @Override
    public void onFail(int code, String message) {
        onFailDelayed(code, message, 0L);
    }

    @Override
    public void onFailDelayed(int code, String message, long refreshInterval) {
        // With no banner showing, the host sees the error; while an older banner still shows, the
        // error is hidden and at most a refresh is scheduled, if the slot is not released and the
        // interval is positive.
        if (slot.current == null) {
            if (slot.listener != null) {
                slot.listener.onError(code, message);
            }
            return;
        }
        if (!slot.released.get() && refreshInterval > 0L) {
            slot.shell.mainHandler.postDelayed(new BannerRefreshTask(slot), refreshInterval);
        }
    }

    @Override
    public void onBind(Object provider, Lease lease) {
        if (!(provider instanceof DirichletBannerAd) || slot.released.get()) {
            throw new IllegalStateException("banner provider unavailable");
        }
        DirichletBannerAd banner = (DirichletBannerAd) provider;
        banner.setBannerInteractionListener(new BannerInteractionRelay(this, lease));
        View view = banner.getBannerView();
        if (view == null) {
            // A lease without a view is acked with "release" so it is not left held, then reported
            // as failure 200003 with no retry.
            slot.shell.ackLeaseThen(slot.placement, lease.handle, lease.leaseId, "release", false, null);
            onFailDelayed(200003, "banner view 为空", 0L);
            return;
        }

        Lease old = slot.current;
        slot.current = lease;
        slot.frame.removeAllViews();
        slot.frame.addView(view);
        // old != lease keeps a lease that binds twice from releasing itself right after being
        // installed.
        if (old != null && old != lease) {
            slot.shell.ackLeaseThen(slot.placement, old.handle, old.leaseId, "release", false, null);
        }
    }
}
