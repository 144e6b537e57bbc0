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
import com.tapsdk.tapad.standin.AdCoreStandIn;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** P4: screen broadcasts reach the monitor and the foreground state of open pools. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMonitorTest {
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }

    @Test
    public void screenOffAndOnReachMonitorAndPools() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DirichletRuntime.getInstance().initialize(app);
        ScreenMonitor.INSTANCE.register(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DirichletAdNative ads = DirichletAdManager.get().createAdNative(activity);
        // Opening a reward pool needs no listener answer; the pool stays open in the core.
        ads.showRewardVideoAutoAd(new DirichletAdRequest.Builder().withSpaceId(4001).build(), activity, null);
        await(() -> AdCoreStandIn.poolForeground(4001, "reward") != null);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(() -> Boolean.FALSE.equals(AdCoreStandIn.poolForeground(4001, "reward")));
        assertTrue(ScreenMonitor.INSTANCE.screenOff);
        assertFalse(ScreenMonitor.screenOn.get());
        assertFalse(ScreenMonitor.INSTANCE.foreground.get());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        await(() -> Boolean.TRUE.equals(AdCoreStandIn.poolForeground(4001, "reward")));
        assertEquals(true, ScreenMonitor.screenOn.get());
        assertTrue(ScreenMonitor.INSTANCE.foreground.get());
    }
}
