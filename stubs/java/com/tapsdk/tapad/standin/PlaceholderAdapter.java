// Stand-in for an ad network's adapter, the classes a space's route names: implements the adapter
// SPI for reward, banner, interstitial and splash, loads at once, and shows a solid-colour
// placeholder (in a small dialog for interstitial and reward) that reports show, click, reward and
// close. Interstitial, reward and splash close by themselves after SHOW_MS; a banner closes on a
// long click.
package com.tapsdk.tapad.standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.tapsdk.tapad.group.adapter.AdapterBannerLoader;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class PlaceholderAdapter {
    public static final long SHOW_MS = 1000L;
    private static final AtomicLong ids = new AtomicLong();
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** The loaders, one class per ad type as routes name them: PlaceholderAdapter$<AdType>. */
    public static final class Banner implements AdapterBannerLoader {
        @Override
        public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback callback) {
            callback.onLoaded(new Session(context, request, false, 0, null));
        }
    }

    public static final class InterstitialAd implements AdapterInterstitialLoader {
        @Override
        public void load(Context context, AdapterInterstitialLoadRequest request, AdapterLoadCallback callback) {
            callback.onLoaded(new Session(context, request.base, false, 0, null));
        }
    }

    public static final class SplashAd implements AdapterSplashLoader {
        @Override
        public void load(Context context, AdapterSplashLoadRequest request, AdapterLoadCallback callback) {
            callback.onLoaded(new Session(context, request.base, false, 0, null));
        }
    }

    public static final class RewardedAd implements AdapterRewardLoader {
        @Override
        public void load(Context context, AdapterRewardLoadRequest request, AdapterLoadCallback callback) {
            callback.onLoaded(new Session(context, request.base, true, request.rewardAmount, request.rewardName));
        }
    }

    static final class Session implements AdapterRewardSession, AdapterInterstitialSession,
            AdapterBannerSession, AdapterSplashSession {
        final long id = ids.incrementAndGet();
        final Context context;
        final String trackId;
        final boolean rewarded;
        final int amount;
        final String name;
        volatile EventListener listener;
        volatile boolean destroyed;
        Dialog dialog;
        View view;

        Session(Context context, AdapterLoadRequest request, boolean rewarded, int amount, String name) {
            this.context = context;
            this.trackId = request.codeBitId + "-" + id;
            this.rewarded = rewarded;
            this.amount = amount;
            this.name = name;
        }

        @Override
        public boolean isValid() {
            return !destroyed;
        }

        @Override
        public Map<String, Object> getExtraInfo() {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("track_id", trackId);
            return extras;
        }

        @Override
        public void setEventListener(EventListener listener) {
            this.listener = listener;
        }

        private View placeholder(Context context, int minHeight) {
            View v = new View(context);
            v.setBackgroundColor(Color.HSVToColor(new float[] {(id * 47) % 360, 0.6f, 0.9f}));
            v.setMinimumWidth(320);
            v.setMinimumHeight(minHeight);
            v.setOnClickListener(clicked -> event(EventListener::onClick));
            return v;
        }

        private void event(java.util.function.Consumer<EventListener> call) {
            EventListener l = listener;
            if (l != null && !destroyed) call.accept(l);
        }

        /** Interstitial and reward: a dialog that plays for SHOW_MS, then rewards and closes. */
        @Override
        public void show(Activity activity) {
            dialog = new Dialog(activity);
            dialog.setContentView(placeholder(activity, 480));
            dialog.setOnDismissListener(d -> event(EventListener::onClose));
            dialog.show();
            event(EventListener::onShow);
            main.postDelayed(() -> {
                if (rewarded) event(l -> l.onReward(true, amount, name));
                if (dialog.isShowing()) dialog.dismiss();
            }, SHOW_MS);
        }

        @Override
        public void show(ViewGroup container) {
            view = placeholder(container.getContext(), 480);
            container.addView(view);
            event(EventListener::onShow);
            main.postDelayed(() -> {
                if (view.getParent() == null) return;
                container.removeView(view);
                event(EventListener::onClose);
            }, SHOW_MS);
        }

        /** Reports show each time the view reaches a window. */
        @Override
        public View getBannerView() {
            if (view == null) {
                view = placeholder(context, 100);
                view.setOnLongClickListener(v -> {
                    event(EventListener::onClose);
                    return true;
                });
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        event(EventListener::onShow);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                    }
                });
            }
            return view;
        }

        @Override
        public void destroy() {
            destroyed = true;
            main.post(() -> {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                ViewParent parent = view == null ? null : view.getParent();
                if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
            });
        }
    }
}
