/*
 * Drives androidSdk's rewarded and interstitial ad calls and reads what the game script receives
 * through GameHost.scripts and ShadowLog. Each seeAd request gets one OnAdSee result carrying its
 * requestId. A request fails while the player is signed out, while the ad SDK is still starting,
 * or while another ad is playing.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The game's rewarded and interstitial ads through the ad SDK. */
public class GameAdsTest extends GameTestBase {

    /**
     * Builds the exact text the bridge sends, with requestId before success, so tests compare
     * strings rather than parsed JSON.
     */
    private static String adResult(String requestId, boolean success) {
        return "{\"requestId\":\"" + requestId + "\",\"success\":" + success + "}";
    }

    @Test
    public void rewardedAd() throws Exception {
        launch();
        androidSdk.seeAd("r0");
        idle();
        // Not signed in yet, so r0 fails at once.
        assertEquals(adResult("r0", false), last("OnAdSee"));

        signIn();
        // As in a new process the ad SDK is not ready yet: this request fails and starts it.
        set("adSdkReady", false);
        androidSdk.seeAd("r1");
        idle();
        assertEquals(adResult("r1", false), last("OnAdSee"));
        // The failed r1 request started the ad SDK, and the test waits until it reports ready.
        await(() -> (Boolean) get("adSdkReady"));

        androidSdk.seeAd("r2");
        androidSdk.seeAd("r3");
        idle();
        // r3 arrives while r2's ad is still open, so r3 fails right away.
        assertEquals(adResult("r3", false), last("OnAdSee"));
        // r2 succeeds only once its ad has run, which takes more looper time than one idle.
        await(() -> adResult("r2", true).equals(last("OnAdSee")));
        assertEquals(adResult("r2", true), last("OnAdSee"));
        // Four results in all (r0 to r3): each request is answered exactly once and is never
        // repeated.
        assertEquals(4, GameHost.scripts.stream().filter(s -> s.startsWith("OnAdSee ")).count());
    }

    @Test
    public void interstitialAd() throws Exception {
        launch();
        signIn();
        await(() -> (Boolean) get("adSdkReady"));
        GameHost.scripts.clear();
        androidSdk.seeInterstitialAd();
        await(() -> ShadowLog.getLogsForTag("TapInterstitialAd").toString().contains("closed"));
        String log = ShadowLog.getLogsForTag("TapInterstitialAd").toString();
        assertTrue(log, log.contains("Interstitial ad shown"));
        assertTrue(log, log.contains("Interstitial ad closed"));
        assertFalse(log.contains("failed"));
        // An interstitial reports through the log only and sends the script nothing, whether it
        // succeeds or fails.
        assertTrue(GameHost.scripts.isEmpty());
    }
}
