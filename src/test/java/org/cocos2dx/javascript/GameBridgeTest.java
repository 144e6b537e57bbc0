/*
 * Covers each bridge call the game script makes on androidSdk, from privacy consent and sign-in
 * through sharing, achievements, cloud save, the exit dialog, opening links, vibration and build
 * info. Every test starts with launch() from GameTestBase, which resets androidSdk's static state.
 * Most tests then call idle() so that work posted to the main looper delivers its script callback.
 * They read the payload with last() or json(). Cloud save needs sign-in first, because requests
 * carry the signed-in userId as accountKey.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** The game's bridge calls: consent, login, share, achievements, cloud save and the rest. */
public class GameBridgeTest extends GameTestBase {

    /**
     * The sign-in SDK logs under the TapTapSdk tag once it starts, so any entry there shows that
     * start-up ran.
     */
    private static boolean signInSdkStarted() {
        return !ShadowLog.getLogsForTag("TapTapSdk").isEmpty();
    }

    @Test
    public void consentStartsSignInSdk() throws Exception {
        launch();
        assertFalse(signInSdkStarted());
        androidSdk.ysAccept();
        // Consent is stored as "1" under key androidSDK in the androidSDK preferences file, and
        // this survives a new launch.
        assertEquals("1", activity.getSharedPreferences("androidSDK", Context.MODE_PRIVATE).getString("androidSDK", ""));
        assertTrue(signInSdkStarted());

        // The log is cleared so that only the second launch counts. That launch starts the SDK
        // from the stored consent, without ysAccept.
        ShadowLog.clear();
        launch();
        assertTrue(signInSdkStarted());
    }

    @Test
    public void loginAndLogout() throws Exception {
        launch();
        signIn();
        // A successful sign-in reports a non-empty userId, with code and errorMessage as empty
        // strings rather than absent.
        JSONObject result = json("OnSDKActionResult");
        assertTrue(result.getBoolean("success"));
        assertFalse(result.getString("userId").isEmpty());
        assertEquals("", result.getString("code"));
        assertEquals("", result.getString("errorMessage"));

        androidSdk.logout();
        idle();
        // Logout sends its method name with an empty payload.
        assertEquals("", last("logout"));
    }

    @Test
    public void shareReportsOutcome() throws Exception {
        launch();
        androidSdk.shareTapTap("jasmine tea", "https://localhost/cup.png");
        idle();
        assertEquals("1", last("OnTapShareResult"));
        // The share goes out as a started activity whose EXTRA_TEXT holds the given text.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("jasmine tea"));

        // Empty text and image make the share report "0" instead of "1".
        androidSdk.shareTapTap("", "");
        idle();
        assertEquals("0", last("OnTapShareResult"));
    }

    @Test
    public void achievementsReportState() throws Exception {
        launch();
        signIn();
        androidSdk.unlockAchievement("first_cup");
        idle();
        JSONObject unlocked = json("achievementResult");
        assertTrue(unlocked.getBoolean("success"));
        assertEquals("first_cup", unlocked.getString("achievementId"));

        androidSdk.incrementAchievement("cups_10", 3);
        idle();
        assertEquals("INCREMENTAL", json("achievementResult").getString("achievementType"));
        // The first increment of 3 on a fresh achievement gives currentSteps 3, so steps add up
        // from zero.
        assertEquals(3, json("achievementResult").getLong("currentSteps"));

        androidSdk.showAchievements();
        idle();
        // Listing achievements opens a dialog instead of sending a script result.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void cloudSaveRoundTrip() throws Exception {
        launch();
        signIn();
        String account = json("OnSDKActionResult").getString("userId");
        File save = new File(activity.getCacheDir(), "save.json");
        Files.write(save.toPath(), "{\"cups\":1}".getBytes());
        // Shared prefix for every request, ending in a comma. Each call appends requestId, action
        // and its own fields, then the closing brace. The path is pasted in unescaped, so it must
        // not contain quotes or backslashes.
        String base = "{\"accountKey\":\"" + account + "\",\"archiveFilePath\":\"" + save + "\",";

        androidSdk.cloudSaveRequest(base + "\"requestId\":\"c1\",\"action\":\"create\",\"archiveName\":\"main\"}");
        idle();
        JSONObject created = json("cloudSaveResult").getJSONObject("data").getJSONObject("archive");
        assertEquals("main", created.getString("name"));
        // The uuid names the archive in later update and download requests.
        String uuid = created.getString("uuid");

        Files.write(save.toPath(), "{\"cups\":2}".getBytes());
        androidSdk.cloudSaveRequest(base + "\"requestId\":\"c2\",\"action\":\"update\",\"archiveUuid\":\"" + uuid + "\"}");
        idle();
        JSONObject updated = json("cloudSaveResult").getJSONObject("data").getJSONObject("archive");
        // Updating keeps the archive's uuid.
        assertEquals(uuid, updated.getString("uuid"));

        androidSdk.cloudSaveRequest(base + "\"requestId\":\"c3\",\"action\":\"list\"}");
        idle();
        JSONArray archives = json("cloudSaveResult").getJSONObject("data").getJSONArray("archives");
        // Still one archive, whose fileId is the one the update returned, so an update replaces
        // the archive's file rather than adding a second archive.
        assertEquals(1, archives.length());
        assertEquals(updated.getString("fileId"), archives.getJSONObject(0).getString("fileId"));

        androidSdk.cloudSaveRequest(base + "\"requestId\":\"c4\",\"action\":\"download\",\"archiveUuid\":\""
            + uuid + "\",\"archiveFileId\":\"" + updated.getString("fileId") + "\"}");
        idle();
        JSONObject downloaded = json("cloudSaveResult");
        assertEquals("c4", downloaded.getString("requestId"));
        File local = new File(downloaded.getJSONObject("data").getString("localPath"));
        // The downloaded copy holds the updated bytes, not the bytes first created.
        assertArrayEquals("{\"cups\":2}".getBytes(), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void exitDialogFinishesActivity() throws Exception {
        launch();
        androidSdk.exitGame("back");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出游戏", shadowOf(dialog).getTitle().toString());
        // Confirming finishes the activity, which is seen only after the looper runs the click's
        // work.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showExplorerOpensUrl() throws Exception {
        launch();
        androidSdk.showExplorer("https://localhost/menu");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://localhost/menu", intent.getDataString());
    }

    @Test
    public void vibrateRunsVibrator() throws Exception {
        launch();
        androidSdk.vibrate(200);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void buildInfoFromManifest() throws Exception {
        launch();
        // These values come from the test app's manifest meta-data: channel 1, debug 0, version 2.
        assertEquals(1, androidSdk.getChannel());
        assertEquals(0, androidSdk.getDebug());
        assertEquals(2, androidSdk.getVersion());

        // Replacing meta-data with an empty Bundle shows what a missing key gives: channel 0 and
        // version 1.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
            .applicationInfo.metaData = new Bundle();
        assertEquals(0, androidSdk.getChannel());
        assertEquals(1, androidSdk.getVersion());
    }
}
