/*
 * Owns the banner lifecycle of one placement: attach puts a full-size FrameLayout into the host
 * container, listens for its detachment and starts the first load. Each load builds a fresh
 * BannerLoadResultHandler and hands shell.completeLoad to the runtime. current is the lease whose
 * view sits in the frame. Release happens once, acks that lease and takes the frame out of its
 * parent; detaching the frame from its window triggers it.
 */
package com.tapsdk.tapad.group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 一个 placement 的横幅生命周期。
 */
public final class BannerSlot implements View.OnAttachStateChangeListener {

    public final MediationAutoPoolShell shell;
    public final MediationPool placement;
    public final DirichletAdRequest request;
    /**
     * The container is held weakly; attach does nothing once it has been collected.
     */
    public final WeakReference<ViewGroup> containerRef;
    public final DirichletAdNative.BannerAutoAdListener listener;
    public final FrameLayout frame;
    /**
     * Once true, load returns at once and no refresh is scheduled by the handler or relay.
     */
    public final AtomicBoolean released = new AtomicBoolean();
    public volatile Lease current;

    public BannerSlot(MediationAutoPoolShell shell, MediationPool placement, DirichletAdRequest request,
               Context context, ViewGroup container,
               DirichletAdNative.BannerAutoAdListener listener) {
        this.shell = shell;
        this.placement = placement;
        this.request = request;
        this.containerRef = new WeakReference<>(container);
        this.listener = listener;
        this.frame = new FrameLayout(context);
    }

    public void attach() {
        ViewGroup container = containerRef.get();
        if (container == null) {
            return;
        }
        // Existing children of the container are removed, so the banner frame becomes its only
        // child.
        container.removeAllViews();
        container.addView(frame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        frame.addOnAttachStateChangeListener(this);
        load();
    }

    public void load() {
        if (released.get()) {
            return;
        }
        BannerLoadCallback callback = new BannerLoadResultHandler(this);
        if (!MediationAutoPoolShell.runOnRuntime(() -> shell.completeLoad(
                placement, request, callback))) {
            // When the work cannot be handed to the runtime, the failure goes through the handler,
            // which tells the host only if no banner is showing.
            callback.onFailDelayed(200003, "无填充", 0L);
        }
    }

    public void release() {
        // Only the first caller, whether from close or from detach, runs the rest.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        frame.removeOnAttachStateChangeListener(this);
        Lease lease = current;
        // current is cleared before the ack so a close relay running later sees a mismatched lease
        // and does nothing.
        current = null;
        if (lease != null) {
            shell.ackLeaseThen(placement, lease.handle, lease.leaseId, "release", false, null);
        }
        ViewParent parent = frame.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(frame);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        release();
    }
}
