/*
 * Drives each auto-ad entry point of DirichletAdNative against a started runtime and checks the
 * ordered callbacks the recording listener sees. setUp starts the runtime, builds an activity and
 * creates an ad native bound to it. Each test calls one show method, then alternates await, which
 * runs the main looper until an event appears, with advance, which moves the looper clock past the
 * ad's display time or the banner slide interval.
 */
package com.tapsdk.tapad.group;

import static com.tapsdk.tapad.group.AdTestSupport.advance;
import static com.tapsdk.tapad.group.AdTestSupport.await;
import static com.tapsdk.tapad.group.AdTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.standin.PlaceholderAdapter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's auto-ad calls, through the shell, the core, the scheduler and the adapter bridge. */
@RunWith(RobolectricTestRunner.class)
public class AutoAdsTest {
    private Activity activity;
    private DirichletAdNative ads;
    private final AdTestSupport.Events events = new AdTestSupport.Events();

    @Before
    public void setUp() {
        activity = AdTestSupport.startRuntime();
        ads = DirichletAdManager.get().createAdNative(activity);
    }

    @Test
    public void rewardVideoShowsVerifiesRewardAndCloses() throws Exception {
        ads.showRewardVideoAutoAd(request(1001), activity, events);
        await(() -> events.seen.contains("show"));
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Moving the clock by the display time ends the ad. It reports the reward and then close,
        // giving the four-event order asserted below.
        advance(PlaceholderAdapter.SHOW_MS);
        await(() -> events.seen.contains("close"));
        assertEquals(Arrays.asList("show", "click", "reward:true:5:coin", "close"), events.seen);
    }

    @Test
    public void bannerShowsRefreshesAndReleasesOnCloseOrDetach() throws Exception {
        LinearLayout root = new LinearLayout(activity);
        FrameLayout container = new FrameLayout(activity);
        root.addView(container);
        activity.setContentView(root);
        ads.showBannerAutoAd(request(1003), activity, container, events);
        await(() -> events.count("show") == 1);
        // The container holds one frame and the ad view sits inside that frame, so a refresh swaps
        // the frame's child rather than the container's.
        ViewGroup frame = (ViewGroup) container.getChildAt(0);
        View first = frame.getChildAt(0);
        // The 2 s slide interval refreshes the banner with a newly loaded ad.
        advance(2000);
        await(() -> events.count("show") == 2);
        assertEquals(1, frame.getChildCount());
        assertNotSame(first, frame.getChildAt(0));
        // A long click on the current banner view closes it, after which the container holds
        // nothing.
        frame.getChildAt(0).performLongClick();
        await(() -> events.seen.contains("close"));
        assertEquals(0, container.getChildCount());

        AdTestSupport.Events second = new AdTestSupport.Events();
        FrameLayout other = new FrameLayout(activity);
        root.addView(other);
        ads.showBannerAutoAd(request(1003), activity, other, second);
        await(() -> second.seen.contains("show"));
        // Detaching the second container releases its banner at once: the check follows removeView
        // with no wait.
        root.removeView(other);
        assertEquals(0, other.getChildCount());
    }

    @Test
    public void splashShowsInContainerAndNullContainerIsReported() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        ads.showSplashAutoAd(request(1004), container, events);
        await(() -> events.seen.contains("show"));
        // The splash view goes straight into the container as its one child, and it is removed
        // again on close.
        assertEquals(1, container.getChildCount());
        advance(PlaceholderAdapter.SHOW_MS);
        await(() -> events.seen.contains("close"));
        assertEquals(0, container.getChildCount());

        AdTestSupport.Events none = new AdTestSupport.Events();
        // A null container fails synchronously: the list holds exactly the CONTAINER_NULL error
        // with no looper run between the call and the check.
        ads.showSplashAutoAd(request(1004), null, none);
        assertEquals(Collections.singletonList("error:" + ErrorCodeEnum.CONTAINER_NULL.getCode()), none.seen);
    }

    @Test
    public void poolTheCoreRefusesGivesNoFill() throws Exception {
        // Space id 0 is refused by the core, and the app hears this as a single error with code
        // 200003.
        ads.showRewardVideoAutoAd(request(0), activity, events);
        await(() -> !events.seen.isEmpty());
        assertEquals(Collections.singletonList("error:200003"), events.seen);
    }
}
