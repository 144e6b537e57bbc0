/*
 * Checks how the bridge fails: each error code a refused sign-in gives, the checks achievements
 * make before calling the SDK, and each message a cloud save request can fail with. System
 * properties taptap.login and taptap.compliance choose the sign-in and compliance outcomes in the
 * test build. GameTestBase clears them after each test.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

/** The rules and error paths the game's bridge calls rest on. */
public class GameRulesTest extends GameTestBase {

    /**
     * Calls login, requires that it failed, and returns the code. The caller sets consent and
     * properties beforehand to pick the failure.
     */
    private static String loginCode() throws Exception {
        androidSdk.login();
        idle();
        JSONObject result = json("OnSDKActionResult");
        assertFalse(result.getBoolean("success"));
        return result.getString("code");
    }

    @Test
    public void loginFailures() throws Exception {
        launch();
        // Before consent, login fails without reaching the sign-in SDK.
        assertEquals("android_privacy_not_accepted", loginCode());
        androidSdk.ysAccept();
        System.setProperty("taptap.login", "cancel");
        assertEquals("tap_login_cancelled", loginCode());
        System.setProperty("taptap.login", "fail");
        assertEquals("tap_login_failed", loginCode());
        // Cleared so that the loop below gets past sign-in and reaches the compliance step.
        System.clearProperty("taptap.login");

        // Pairs each compliance answer with its error code. 1100 has no named code and keeps the
        // number in its name.
        String[][] compliance = {
            {"1000", "tap_compliance_exited"},
            {"1200", "tap_compliance_failed"},
            {"1100", "tap_compliance_1100"},
            {"1001", "tap_compliance_switch_account"},
            {"1050", "tap_compliance_restricted"},
        };
        for (String[] answer : compliance) {
            System.setProperty("taptap.compliance", answer[0]);
            // answer[0] is the assertion message, so a failing row names its answer code.
            assertEquals(answer[0], answer[1], loginCode());
        }
        // After the loop the activity is finishing, so one of these compliance outcomes closes the
        // game.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void achievementsNeedSignedInPlayerAndValidInput() throws Exception {
        launch();
        androidSdk.ysAccept();
        androidSdk.unlockAchievement("first_cup");
        androidSdk.incrementAchievement("cups_10", 1);
        androidSdk.showAchievements();
        idle();
        // Consent alone is not enough: each of the three calls sends one result, with error 80002
        // and the login-required message.
        assertEquals(3, GameHost.scripts.size());
        for (String script : GameHost.scripts) {
            JSONObject result = new JSONObject(script.substring("achievementResult ".length()));
            assertEquals(80002, result.getInt("errorCode"));
            assertEquals("tap_achievement_login_required", result.getString("errorMessage"));
        }

        signIn();
        GameHost.scripts.clear();
        // A blank id and a step count of 0 are dropped with no script at all, not even an error.
        androidSdk.unlockAchievement("  ");
        androidSdk.incrementAchievement("cups_10", 0);
        idle();
        assertTrue(GameHost.scripts.isEmpty());
    }

    /**
     * Sends a request that must fail and returns its message.
     */
    private static String cloudError(String request) throws Exception {
        androidSdk.cloudSaveRequest(request);
        idle();
        JSONObject result = json("cloudSaveResult");
        assertFalse(result.getBoolean("success"));
        return result.getString("message");
    }

    @Test
    public void cloudSaveErrors() throws Exception {
        launch();
        assertEquals("invalid_cloud_save_request", cloudError("not json"));
        // Text that is not JSON and a numeric accountKey are both rejected as invalid requests,
        // before any sign-in check.
        assertEquals("invalid_cloud_save_request", cloudError("{\"requestId\":\"r\",\"action\":\"list\",\"accountKey\":7}"));
        // A well-formed request while signed out fails on sign-in.
        assertEquals("tap_cloud_login_required", cloudError("{\"requestId\":\"r\",\"action\":\"list\",\"accountKey\":\"a\"}"));

        signIn();
        String account = "\"accountKey\":\"" + json("OnSDKActionResult").getString("userId") + "\"";
        // An accountKey other than the signed-in userId is refused.
        assertEquals("tap_cloud_account_changed", cloudError("{\"requestId\":\"r\",\"action\":\"list\",\"accountKey\":\"other\"}"));
        assertEquals("cloud_archive_file_missing",
            cloudError("{\"requestId\":\"r\",\"action\":\"create\"," + account + ",\"archiveFilePath\":\"/no/such/file\"}"));
        // An existing, empty temp file passes the file check, so the update fails only because
        // archiveUuid is missing.
        File save = File.createTempFile("save", ".json", activity.getCacheDir());
        assertEquals("cloud_archive_identity_missing",
            cloudError("{\"requestId\":\"r\",\"action\":\"update\"," + account + ",\"archiveFilePath\":\"" + save + "\"}"));
        // A download with a uuid but no archiveFileId is also missing identity.
        assertEquals("cloud_archive_identity_missing",
            cloudError("{\"requestId\":\"r\",\"action\":\"download\"," + account + ",\"archiveUuid\":\"u\"}"));
        // Only actions the bridge knows are accepted; delete is not one of them.
        assertEquals("unsupported_cloud_save_action",
            cloudError("{\"requestId\":\"r\",\"action\":\"delete\"," + account + "}"));
    }
}
