/*
 * Shared pieces for the ad tests: a listener that records each callback as a string, a request
 * with fixed user and reward fields, the runtime start, and bounded main-looper waits.
 * startRuntime must run first so the runtime and an activity exist. await then drives the main
 * looper while other threads work, and advance moves only the looper clock.
 */
package com.tapsdk.tapad.group;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared by the ad tests: a recording listener, bounded waits and the runtime start. */
final class AdTestSupport {
    private AdTestSupport() {
    }

    static final class Events implements DirichletAdNative.RewardVideoAutoAdListener,
            DirichletAdNative.InterstitialAutoAdListener, DirichletAdNative.BannerAutoAdListener,
            DirichletAdNative.SplashAutoAdListener {
        /**
         * Callbacks may come from threads other than the test thread while assertions read the
         * list, hence the copy-on-write list. Entries keep arrival order, so whole sequences can
         * be compared.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override
        public void onAdShow() {
            seen.add("show");
        }

        @Override
        public void onAdClick() {
            seen.add("click");
        }

        @Override
        public void onAdClose() {
            seen.add("close");
        }

        @Override
        public void onRewardVerify(boolean verified, int amount, String name, int code, String message) {
            // With request(), a verified reward records as reward:true:5:coin, from verified,
            // amount and name.
            seen.add("reward:" + verified + ":" + amount + ":" + name);
        }

        @Override
        public void onError(int code, String message) {
            seen.add("error:" + code);
        }

        long count(String event) {
            // Counts exact matches only, so a banner refresh shows up as a second show entry.
            return seen.stream().filter(event::equals).count();
        }
    }

    static Activity startRuntime() {
        DirichletRuntime.getInstance().initialize(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static DirichletAdRequest request(long spaceId) {
        return new DirichletAdRequest.Builder().withSpaceId(spaceId).withUserId("player-1")
                .withRewardName("coin").withRewardAmount(5).withSlideInternal(2).build();
    }

    /** Runs the main looper until the condition holds; the runtime and adapter threads run meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The wait is bounded by count, at most 2000 rounds of idle plus a 5 ms sleep, about ten
        // seconds of real time. After that the assertion below fails with timed out.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
