/*
 * Checks that screen broadcasts reach ScreenMonitor and gate ad loading. The runtime is
 * initialized and the monitor registered, then screen-off and user-present broadcasts flip
 * screenOff, screenOn and foreground. Next an ad native is created, and a reward-video auto ad is
 * requested while the screen is off. Its listener must stay silent until the user is present
 * again, and then must see show followed by close.
 */
package com.tapsdk.tapad.internal.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.standin.PlaceholderAdapter;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screen broadcasts reach the monitor and the foreground state of open pools. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMonitorTest {
    /**
     * Polls up to 2000 times, idling the main looper and sleeping 5 ms each round, and fails with
     * "timed out" if the condition never holds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void screenOffAndOnReachMonitorAndPools() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The runtime is initialized before the monitor registers and before any ad native is
        // created.
        DirichletRuntime.getInstance().initialize(app);
        ScreenMonitor.INSTANCE.register(app);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ScreenMonitor.INSTANCE.screenOff);
        assertFalse(ScreenMonitor.screenOn.get());
        assertFalse(ScreenMonitor.INSTANCE.foreground.get());
        // Screen-on state is restored here by USER_PRESENT rather than by a screen-on broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, ScreenMonitor.screenOn.get());
        // Off and on before the first ad: once the pools register, the monitor is active again.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Creating the ad native registers its pools, which sets foreground to true again after
        // the earlier off-and-on sequence.
        DirichletAdNative ads = DirichletAdManager.get().createAdNative(activity);
        assertTrue(ScreenMonitor.INSTANCE.foreground.get());

        // The core loads for a waiting caller only while its pool is in the foreground.
        List<String> seen = new CopyOnWriteArrayList<>();
        DirichletAdNative.RewardVideoAutoAdListener listener = new DirichletAdNative.RewardVideoAutoAdListener() {
            @Override
            public void onAdShow() {
                seen.add("show");
            }

            @Override
            public void onAdClick() {
            }

            @Override
            public void onAdClose() {
                seen.add("close");
            }

            @Override
            public void onRewardVerify(boolean verified, int amount, String name, int code, String message) {
            }

            @Override
            public void onError(int code, String message) {
                seen.add("error:" + code);
            }
        };
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        ads.showRewardVideoAutoAd(new DirichletAdRequest.Builder().withSpaceId(4001).build(), activity, listener);
        // About fifty idle rounds of roughly 2 ms each with the screen off; nothing may reach the
        // listener during that time.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertTrue(seen.isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The user-present broadcast lets the waiting request load and show.
        await(() -> seen.contains("show"));
        assertTrue(ScreenMonitor.INSTANCE.foreground.get());
        // Advances main-looper time by the placeholder's show duration so the ad closes by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlaceholderAdapter.SHOW_MS));
        await(() -> seen.contains("close"));
        // Exactly show then close, with no error entry in between.
        assertEquals("[show, close]", seen.toString());
    }
}
