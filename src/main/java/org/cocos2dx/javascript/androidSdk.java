/*
 * Connects the Cocos2d-x script layer to the TapTap SDKs for login with compliance checks,
 * achievements, cloud save and sharing, and to the TapAd SDK for rewarded and interstitial ads.
 * initSdk must run first, because it stores the activity and preferences that almost every other
 * method reads; the TapTap SDK itself starts only once the privacy value "1" is stored. Login runs
 * login, then verifyAccount, then TapTapCompliance.startup, then the compliance callback, then
 * finishLogin; a successful finishLogin sets adAccount, and that starts the ad SDK. Results go
 * back to script as JSON strings through sendBridge.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.taptap.sdk.achievement.TapAchievementCallback;
import com.taptap.sdk.achievement.TapTapAchievement;
import com.taptap.sdk.achievement.TapTapAchievementResult;
import com.taptap.sdk.achievement.options.TapTapAchievementOptions;
import com.taptap.sdk.cloudsave.ArchiveData;
import com.taptap.sdk.cloudsave.ArchiveMetadata;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.share.TapTapShareBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.Utils.SharedPreferencesHelper;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so one activity, one login state and one rewarded ad at a time are
 * shared by every caller in the process.
 */
public class androidSdk {
    /**
     * SDK callbacks post their state changes through this main-looper handler, so the ad flags and
     * RewardedAdCallback fields are read and written on the main thread.
     */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());
    private static final String AD_TAG = "TapRewardedAd";
    /**
     * Used both as the preferences file name and as the key inside it; the stored value "1" means
     * consent was given, and any other value, including the "" default, means it was not.
     */
    private static final String PRIVACY_KEY = "androidSDK";

    /**
     * Replaced by initSdk; setAdAccount, seeAd, seeInterstitialAd and releaseRewardedAds compare a
     * captured activity against it and drop work for a replaced activity.
     */
    private static Cocos2dxActivity cocosActivity;
    private static SharedPreferencesHelper preferences;
    /**
     * Created and registered with the SDK in initTapDetail and held here afterwards.
     */
    private static TapAchievementCallback achievementCallback;
    private static TapCloudSaveCallback cloudSaveStatusCallback;
    /**
     * Created lazily by seeAd or seeInterstitialAd for the current activity, reused after that,
     * and reset to null by releaseRewardedAds.
     */
    private static DirichletAdNative adNative;
    /**
     * The one rewarded ad in flight. seeAd refuses a new request while this is non-null, and
     * RewardedAdCallback.finish clears it only while it still points at the same instance.
     */
    private static RewardedAdCallback activeRewardedAd;
    /**
     * Set only after the SDK init and all callback registrations succeed. It keeps initTapDetail
     * from running twice and gates the achievement and cloud-save account checks.
     */
    private static boolean initialized;
    /**
     * True from login() until finishLogin reports. Outside that window finishLogin does nothing,
     * so stray compliance or cloud-save callbacks send no login result.
     */
    private static boolean loginPending;
    /**
     * adSdkReady is set once the ad SDK reports success. adSdkInitializing blocks duplicate init
     * calls while one is running and is cleared on success or failure.
     */
    private static boolean adSdkReady;
    private static boolean adSdkInitializing;
    /**
     * Open id of the account found by verifyAccount. It is set before compliance finishes and is
     * cleared by login, logout and the account-switch compliance code.
     */
    private static String userId="";
    /**
     * Non-empty only after finishLogin succeeded; seeAd and seeInterstitialAd refuse to run while
     * it is empty and pass it as the ad request's user id.
     */
    private static String adAccount="";


    /**
     * Binds the bridge to an activity. The SDK starts right away only when consent was stored
     * earlier; otherwise it waits for ysAccept or login.
     */
    public static void initSdk(Cocos2dxActivity activity) {
        Cocos2dxActivity previousActivity = cocosActivity;
        if (previousActivity != activity) {
            // cocosActivity still holds previousActivity here, so the identity check in
            // releaseRewardedAds passes and the old ad state is cleared. On the first call both
            // are null and the clear is harmless.
            releaseRewardedAds(previousActivity);
        }
        cocosActivity = activity;
        preferences = new SharedPreferencesHelper(activity, PRIVACY_KEY);
        String agreeGame = preferences.getSharedPreference(PRIVACY_KEY, "");
        if ("1".equals(agreeGame)) {
            initTapDetail();
        }
    }

    /**
     * Does nothing for an activity that is no longer current. It drops the ad objects without
     * notifying activeRewardedAd, so that request's callback later finds itself replaced and sends
     * no OnAdSee.
     */
    static void releaseRewardedAds(Cocos2dxActivity activity) {
        if (cocosActivity != activity) return;
        adAccount = "";
        adNative = null;
        activeRewardedAd = null;
    }

    /**
     * Runs at most once with success: initialized is set only at the end, so a thrown error leaves
     * it false and the next call retries. The catch reports through finishLogin, which only speaks
     * when a login is pending.
     */
    public static void initTapDetail() {
        if (initialized) {
            return;
        }
        try {
            TapTapSdkOptions sdkOptions = new TapTapSdkOptions(
                "YOUR_TAPTAP_CLIENT_ID",
                "YOUR_TAPTAP_CLIENT_TOKEN",
                0
            );
            sdkOptions.setScreenOrientation(0);
            sdkOptions.setEnableLog(false);

            TapTapSdk.init(
                cocosActivity,
                sdkOptions,
                new TapTapComplianceOptions(true, false),
                new TapTapAchievementOptions(true)
            );
            // Maps compliance codes to login outcomes. 500 is success; 1000, 1200, and 1030 or
            // 1050 each fail the login with their own codes, and 1030 or 1050 also close the
            // activity. Any other code becomes "tap_compliance_" plus the number, so code 42
            // yields "tap_compliance_42".
            TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
                @Override
                public void onComplianceResult(int code, Map<String, ?> data) {
                    if (code == 500) {
                        // Success relies on userId having been set by verifyAccount; if it is
                        // empty, finishLogin turns this into tap_login_user_missing.
                        finishLogin(true, "", "");
                    } else if (code == 1000) {
                        finishLogin(false, "tap_compliance_exited", "Verification was cancelled");
                    } else if (code == 1001) {
                        // For 1001 the session is fully cleared. A pending login fails with the
                        // switch-account code, while an already logged-in session is told "logout"
                        // instead.
                        setAdAccount("");
                        TapTapLogin.logout();
                        userId = "";
                        if (loginPending) {
                            finishLogin(false, "tap_compliance_switch_account", "Account switch requested");
                        } else {
                            sendBridge("logout", "");
                        }
                    } else if (code == 1030 || code == 1050) {
                        setAdAccount("");
                        finishLogin(false, "tap_compliance_restricted", "Play time is restricted");
                        // The restricted result is queued to the GL thread by sendBridge before
                        // the activity is finished.
                        cocosActivity.finish();
                    } else if (code == 1200) {
                        finishLogin(false, "tap_compliance_failed", "Verification failed");
                    } else {
                        finishLogin(false, "tap_compliance_" + code, "Verification did not complete");
                    }
                }
            });
            // Only code 300002 fails a pending login; every other status code is ignored here.
            cloudSaveStatusCallback = new TapCloudSaveCallback() {
                @Override
                public void onResult(int code) {
                    if (code == 300002) {
                        finishLogin(
                            false,
                            "tap_cloud_initialization_failed",
                            "Cloud save initialization failed"
                        );
                    }
                }
            };
            TapTapCloudSave.registerCloudSaveCallback(cloudSaveStatusCallback);
            achievementCallback = new TapAchievementCallback() {
                @Override
                public void onAchievementSuccess(int code, TapTapAchievementResult result) {
                    // A success carries errorCode 0 and an empty message. When result is null, its
                    // fields fall back to "" and 0.
                    sendAchievementResult(
                        true,
                        code,
                        result == null ? "" : result.getAchievementId(),
                        result == null ? "" : result.getAchievementName(),
                        result == null || result.getAchievementType() == null
                            ? ""
                            : result.getAchievementType().name(),
                        result == null ? 0L : result.getCurrentSteps(),
                        0,
                        ""
                    );
                }

                @Override
                public void onAchievementFailure(
                    String achievementId,
                    int code,
                    String message
                ) {
                    Log.w("TapAchievement", "Achievement call failed: " + achievementId + " code=" + code + " msg=" + message);
                    // The SDK's failure code fills both the code and errorCode fields of the
                    // report.
                    sendAchievementResult(false, code, achievementId, "", "", 0L, code, message);
                }
            };
            TapTapAchievement.registerCallback(achievementCallback);
            initialized = true;
        } catch (Exception error) {
            // getMessage() may be null; finishLogin then uses the code string as the errorMessage.
            finishLogin(false, "tap_initialization_failed", error.getMessage());
        }
    }

    /**
     * Starts a fresh login on the UI thread. It clears the old ad account and user id, marks a
     * login pending, checks consent, makes sure the SDK is up, then verifies either the cached
     * account or the result of a new public_profile login.
     */
    public static void login() {
        cocosActivity.runOnUiThread(() -> {
            // On the UI thread runOnUiThread runs the posted block at once, so any active rewarded
            // ad is finished with failure before the new login begins.
            setAdAccount("");
            // Set before consent and init are checked so those failures, including the catch in
            // initTapDetail, are reported through finishLogin.
            loginPending = true;
            userId="";
            if (!"1".equals(preferences.getSharedPreference(PRIVACY_KEY, ""))) {
                finishLogin(false, "android_privacy_not_accepted", "Privacy consent is required");
                return;
            }
            initTapDetail();
            if (!initialized) {
                // When init failed, its catch has already reported the failure and cleared
                // loginPending, so nothing more is sent here.
                return;
            }
            try {
                TapTapAccount account = TapTapLogin.getCurrentTapAccount();
                // An account cached by the SDK skips the login screen but still goes through
                // compliance via verifyAccount.
                if (account != null) {
                    verifyAccount(account);
                    return;
                }
                TapTapLogin.loginWithScopes(cocosActivity, new String[] { "public_profile" }, new TapTapCallback<TapTapAccount>() {
                    @Override
                    public void onSuccess(TapTapAccount data) {
                        verifyAccount(data);
                    }

                    @Override
                    public void onCancel() {
                        finishLogin(false, "tap_login_cancelled", "Login was cancelled");
                    }

                    @Override
                    public void onFail(TapTapException error) {
                        finishLogin(false, "tap_login_failed", error.getMessage());
                    }
                });
            } catch (Exception error) {
                finishLogin(false, "tap_login_failed", error.getMessage());
            }
        });
    }

    /**
     * finishLogin reports only if a login was still pending; "logout" is sent to script after it
     * in every case.
     */
    public static void logout() {
        cocosActivity.runOnUiThread(() -> {
            setAdAccount("");
            TapTapLogin.logout();
            userId="";
            finishLogin(false, "tap_login_cancelled", "Logged out");
            sendBridge("logout", "");
        });
    }

    /**
     * Starts the ad SDK at most once at a time. A failure clears adSdkInitializing, so the next
     * seeAd, seeInterstitialAd or successful login tries again. The media id and key come from
     * manifest meta-data.
     */
    private static void initRewardedAds() {
        if (adSdkReady || adSdkInitializing) return;
        adSdkInitializing = true;
        try {
            DirichletAdConfig config = new DirichletAdConfig.Builder()
                .withMediaId(getMetaLong("tapadMediaId", 0L))
                .withMediaName("今天喝什么")
                .withMediaKey(getMetaString("tapadMediaKey", "YOUR_TAPAD_MEDIA_KEY"))
                .enableDebug(false)
                .withCustomController(new DirichletAdCustomController() {
                    // Each capability query in this controller reports false, so the ad SDK is
                    // given no permission for location, phone state, Wi-Fi state, external
                    // storage, OAID, Android ID, MAC address or sensors, and alist is false too.
                    @Override
                    public boolean isCanUseLocation() {
                        return false;
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseWifiState() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        return false;
                    }

                    @Override
                    public boolean alist() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseOaid() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseAndroidId() {
                        return false;
                    }

                    @Override
                    public boolean isCanUsePhoneMacAddress() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseSensor() {
                        return false;
                    }
                })
                .build();
            DirichletSdk.init(
                cocosActivity.getApplicationContext(),
                config,
                new DirichletSdk.InitListener() {
                @Override
                public void onInitSuccess() {
                    // The flags are flipped on the main looper, the same thread that seeAd reads
                    // them on.
                    MAIN_THREAD.post(() -> {
                        adSdkReady = true;
                        adSdkInitializing = false;
                    });
                }

                @Override
                public void onInitFail(int code, String message) {
                    MAIN_THREAD.post(() -> adSdkInitializing = false);
                    Log.w(AD_TAG, "SDK initialization failed: " + code);
                }
                });
        } catch (RuntimeException | LinkageError error) {
            adSdkInitializing = false;
            Log.w(AD_TAG, "SDK initialization failed: " + error.getClass().getSimpleName());
        }
    }

    /**
     * The activity is captured at call time, and if it was replaced or destroyed before the block
     * runs, the change is dropped. An empty id finishes any active rewarded ad with failure; a
     * non-empty id starts the ad SDK. The parameter hides the userId field.
     */
    private static void setAdAccount(String userId) {
        Cocos2dxActivity activity = cocosActivity;
        activity.runOnUiThread(() -> {
            if (activity != cocosActivity || activity.isDestroyed()) return;
            adAccount = userId;
            if (userId.isEmpty()) {
                RewardedAdCallback currentAd = activeRewardedAd;
                if (currentAd != null) currentAd.finish(false);
            } else {
                initRewardedAds();
            }
        });
    }

    /**
     * Every rejection here answers the request at once with success false. If the SDK is not ready
     * yet, init is started and this request still fails, so the script must ask again later.
     */
    public static void seeAd(String requestId) {
        Cocos2dxActivity activity = cocosActivity;
        activity.runOnUiThread(() -> {
            if (
                activity != cocosActivity
                || activity.isFinishing()
                || activity.isDestroyed()
                || adAccount.isEmpty()
                || activeRewardedAd != null
            ) {
                sendAdResult(requestId, false);
                return;
            }
            if (!adSdkReady) {
                initRewardedAds();
                sendAdResult(requestId, false);
                return;
            }
            RewardedAdCallback callback = new RewardedAdCallback(requestId);
            // Stored before the ad is shown so a second seeAd is rejected meanwhile and finish()
            // can recognise this callback as the current one.
            activeRewardedAd = callback;
            try {
                if (adNative == null) {
                    adNative = DirichletAdManager.get().createAdNative(activity);
                }
                DirichletAdRequest request = new DirichletAdRequest.Builder()
                    .withSpaceId(getMetaLong("tapadRewardSpaceId", 0L))
                    .withUserId(adAccount)
                    .build();
                adNative.showRewardVideoAutoAd(request, activity, callback);
            } catch (RuntimeException | LinkageError error) {
                Log.w(AD_TAG, "Unable to show rewarded ad: " + error.getClass().getSimpleName());
                // finish clears activeRewardedAd and reports failure for this requestId.
                callback.finish(false);
            }
        });
    }

    /**
     * Shows an interstitial once signed in and the ad SDK is ready, starting the SDK as seeAd does;
     * its outcome is only logged, the script hears nothing.
     */
    public static void seeInterstitialAd() {
        Cocos2dxActivity activity = cocosActivity;
        activity.runOnUiThread(() -> {
            // Unlike seeAd this does not check activeRewardedAd, and a rejected call returns
            // silently.
            if (
                activity != cocosActivity
                || activity.isFinishing()
                || activity.isDestroyed()
                || adAccount.isEmpty()
            ) {
                return;
            }
            if (!adSdkReady) {
                initRewardedAds();
                return;
            }
            try {
                if (adNative == null) {
                    adNative = DirichletAdManager.get().createAdNative(activity);
                }
                DirichletAdRequest request = new DirichletAdRequest.Builder()
                    .withSpaceId(getMetaLong("tapadInterstitialSpaceId", 0L))
                    .withUserId(adAccount)
                    .build();
                // The listener only logs events, so nothing is sent back to script from any of
                // them.
                adNative.showInterstitialAutoAd(request, activity, new DirichletAdNative.InterstitialAutoAdListener() {
                    @Override
                    public void onAdShow() {
                        Log.i("TapInterstitialAd", "Interstitial ad shown");
                    }

                    @Override
                    public void onAdClick() {}

                    @Override
                    public void onAdClose() {
                        Log.i("TapInterstitialAd", "Interstitial ad closed");
                    }

                    @Override
                    public void onError(int code, String message) {
                        Log.w("TapInterstitialAd", "Interstitial ad failed: " + code);
                    }
                });
            } catch (RuntimeException | LinkageError error) {
                Log.w("TapInterstitialAd", "Unable to show interstitial ad: " + error.getClass().getSimpleName());
            }
        });
    }

    /**
     * An empty url means no footer image. A share() result of 0 is reported as "1" and anything
     * else as "0"; a null argument throws inside the try and is also reported as "0".
     */
    public static void shareTapTap(String desc,String url) {
        cocosActivity.runOnUiThread(()->{
            try {
                ArrayList<Uri> imgList = new ArrayList<Uri>();
                if (!url.isEmpty()) imgList.add(Uri.parse(url));
                TapTapShareBuilder shareBuilder = new TapTapShareBuilder()
                    .addTitle("今天喝什么")
                    .addContents(desc)
                    .addFooterImageUrls(imgList);
                int error = shareBuilder.build().share(cocosActivity);
                sendBridge("OnTapShareResult", error == 0 ? "1" : "0");
            } catch (Exception error) {
                sendBridge("OnTapShareResult", "0");
            }
        });
    }

    /**
     * Stores consent first so later initSdk and login calls pass their checks, then starts the SDK
     * on the UI thread.
     */
    public static void ysAccept(){
        preferences.put(PRIVACY_KEY, "1");
        cocosActivity.runOnUiThread(androidSdk::initTapDetail);
    }

    /**
     * Vibrates for the given duration in milliseconds and does nothing when the system returns no
     * vibrator service.
     */
    public static void vibrate(long time) {
        Vibrator vibrator = (Vibrator) cocosActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(time);
        }
    }

    /**
     * Null or blank ids are ignored silently, and ids are trimmed, so " cup_1 " unlocks "cup_1".
     * Without a verified session it reports errorCode 80002; a successful unlock is reported later
     * by achievementCallback.
     */
    public static void unlockAchievement(String achievementId) {
        final String id = achievementId == null ? "" : achievementId.trim();
        if (id.isEmpty() || cocosActivity == null) {
            return;
        }
        cocosActivity.runOnUiThread(() -> {
            if (!hasSignedInTapAccount()) {
                sendAchievementResult(
                    false,
                    -1,
                    id,
                    "",
                    "",
                    0L,
                    80002,
                    "tap_achievement_login_required"
                );
                return;
            }
            try {
                TapTapAchievement.unlock(id);
            } catch (RuntimeException | LinkageError error) {
                Log.w("TapAchievement", "unlock failed: " + id, error);
                sendAchievementResult(
                    false,
                    -1,
                    id,
                    "",
                    "",
                    0L,
                    -1,
                    error.getMessage()
                );
            }
        });
    }

    public static void incrementAchievement(String achievementId, int steps) {
        final String id = achievementId == null ? "" : achievementId.trim();
        // Zero or negative step counts are ignored without any report, the same as an empty id.
        if (id.isEmpty() || steps <= 0 || cocosActivity == null) {
            return;
        }
        cocosActivity.runOnUiThread(() -> {
            if (!hasSignedInTapAccount()) {
                sendAchievementResult(
                    false,
                    -1,
                    id,
                    "",
                    "",
                    0L,
                    80002,
                    "tap_achievement_login_required"
                );
                return;
            }
            try {
                TapTapAchievement.increment(id, steps);
            } catch (RuntimeException | LinkageError error) {
                Log.w("TapAchievement", "increment failed: " + id, error);
                sendAchievementResult(
                    false,
                    -1,
                    id,
                    "",
                    "",
                    0L,
                    -1,
                    error.getMessage()
                );
            }
        });
    }

    /**
     * Reports the same login-required result as the other achievement calls, with an empty
     * achievement id.
     */
    public static void showAchievements() {
        final Activity activity = cocosActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (!hasSignedInTapAccount()) {
                sendAchievementResult(
                    false,
                    -1,
                    "",
                    "",
                    "",
                    0L,
                    80002,
                    "tap_achievement_login_required"
                );
                return;
            }
            try {
                TapTapAchievement.showAchievements();
            } catch (RuntimeException | LinkageError error) {
                Log.w("TapAchievement", "showAchievements failed", error);
                sendAchievementResult(
                    false,
                    -1,
                    "",
                    "",
                    "",
                    0L,
                    -1,
                    error.getMessage()
                );
            }
        });
    }

    /**
     * True only when the SDK is initialized, userId is set, the activity is alive, and the SDK's
     * current account has the same open id as userId. An SDK error counts as not signed in.
     */
    private static boolean hasSignedInTapAccount() {
        if (
            !initialized
            || userId == null
            || userId.isEmpty()
            || cocosActivity == null
            || cocosActivity.isDestroyed()
        ) {
            return false;
        }
        try {
            TapTapAccount account = TapTapLogin.getCurrentTapAccount();
            return account != null && userId.equals(account.getOpenId());
        } catch (RuntimeException | LinkageError error) {
            return false;
        }
    }

    /**
     * The JSON is parsed on the calling thread, and the SDK work is moved to the UI thread.
     * requestId, action and a non-blank string accountKey are required; for example,
     * {"requestId":"r1","action":"list","accountKey":42} fails with requestId "r1", while
     * malformed JSON fails with an empty requestId.
     */
    public static void cloudSaveRequest(String requestJson) {
        String requestId = "";
        try {
            JSONObject request = new JSONObject(requestJson);
            requestId = request.optString("requestId", "");
            String action = request.optString("action", "");
            Object accountKeyValue = request.opt("accountKey");
            String accountKey = accountKeyValue instanceof String
                ? ((String) accountKeyValue).trim()
                : "";
            if (requestId.isEmpty() || action.isEmpty() || accountKey.isEmpty()) {
                sendCloudSaveError(requestId, -1, "invalid_cloud_save_request");
                return;
            }
            // Copied into final locals because requestId is reassigned above and so cannot be
            // captured by the lambda.
            final String callbackRequestId = requestId;
            final String callbackAccountKey = accountKey;
            cocosActivity.runOnUiThread(() -> {
                try {
                    executeCloudSaveRequest(callbackRequestId, action, callbackAccountKey, request);
                } catch (Exception error) {
                    sendCloudSaveError(callbackRequestId, -1, error.getMessage());
                }
            });
        } catch (Exception error) {
            sendCloudSaveError("", -1, "invalid_cloud_save_request");
        }
    }

    /**
     * Every failure path sends its own cloudSaveResult and returns, and the SDK answers through
     * the callback bound to this request. The account is checked on entry and again just before a
     * create or update call.
     */
    private static void executeCloudSaveRequest(
        String requestId,
        String action,
        String accountKey,
        JSONObject request
    ) {
        if (!requireCloudSaveAccount(requestId, accountKey)) return;
        // The callback carries requestId and accountKey, so each async result is routed to its
        // request and checked against the account that issued it.
        TapCloudSaveRequestCallback callback = cloudCallback(requestId, accountKey);
        switch (action) {
            case "list" -> TapTapCloudSave.getArchiveList(callback);
            case "create", "update" -> {
                String sourcePath = request.optString("archiveFilePath", "");
                // The upload source must be an existing regular file; a directory or a missing
                // path is reported as cloud_archive_file_missing.
                if (sourcePath.isEmpty() || !new File(sourcePath).isFile()) {
                    sendCloudSaveError(requestId, -1, "cloud_archive_file_missing");
                    return;
                }
                // Fields missing from the request fall back to the literal defaults here, and
                // playtime is always sent as 0.
                ArchiveMetadata metadata = new ArchiveMetadata.Builder()
                    .setName(request.optString("archiveName", "synthesis_main"))
                    .setSummary(request.optString("archiveSummary", "drink save"))
                    .setExtra(request.optString("archiveExtra", "{}"))
                    .setPlaytime(0)
                    .build();
                if (!requireCloudSaveAccount(requestId, accountKey)) return;
                if ("create".equals(action)) {
                    TapTapCloudSave.createArchive(metadata, sourcePath, null, callback);
                } else {
                    // An update needs the archive uuid in addition to the file, and fails before
                    // any SDK call when it is empty.
                    String archiveUuid = request.optString("archiveUuid", "");
                    if (archiveUuid.isEmpty()) {
                        sendCloudSaveError(requestId, -1, "cloud_archive_identity_missing");
                        return;
                    }
                    TapTapCloudSave.updateArchive(
                        archiveUuid,
                        metadata,
                        sourcePath,
                        null,
                        callback
                    );
                }
            }
            case "download" -> {
                String archiveUuid = request.optString("archiveUuid", "");
                String archiveFileId = request.optString("archiveFileId", "");
                // A download needs both the archive uuid and the file id.
                if (archiveUuid.isEmpty() || archiveFileId.isEmpty()) {
                    sendCloudSaveError(requestId, -1, "cloud_archive_identity_missing");
                    return;
                }
                TapTapCloudSave.getArchiveData(archiveUuid, archiveFileId, callback);
            }
            default -> sendCloudSaveError(requestId, -1, "unsupported_cloud_save_action");
        }
    }

    /**
     * Created and updated results are checked against the account inside sendCloudSaveSuccess.
     * Downloads and request errors check it first, and delete and cover results are ignored.
     */
    private static TapCloudSaveRequestCallback cloudCallback(String requestId, String accountKey) {
        return new TapCloudSaveRequestCallback() {
            @Override
            public void onArchiveCreated(ArchiveData archive) {
                sendArchiveResult(requestId, accountKey, archive);
            }

            @Override
            public void onArchiveUpdated(ArchiveData archive) {
                sendArchiveResult(requestId, accountKey, archive);
            }

            @Override
            public void onArchiveDeleted(ArchiveData archive) {}

            @Override
            public void onArchiveListResult(List<ArchiveData> archives) {
                try {
                    JSONArray items = new JSONArray();
                    for (ArchiveData archive : archives) {
                        JSONObject item = archiveToJson(archive);
                        // One archive without a uuid or name fails the whole list. With three
                        // archives where only the second has no name, the script gets an error and
                        // no partial list.
                        if (
                            item.optString("uuid", "").isEmpty()
                            || item.optString("name", "").isEmpty()
                        ) {
                            sendCloudSaveError(
                                requestId,
                                -1,
                                "cloud_archive_metadata_unavailable"
                            );
                            return;
                        }
                        items.put(item);
                    }
                    JSONObject data = new JSONObject();
                    data.put("archives", items);
                    sendCloudSaveSuccess(requestId, accountKey, data);
                } catch (Exception error) {
                    sendCloudSaveError(requestId, -1, error.getMessage());
                }
            }

            @Override
            public void onArchiveDataResult(byte[] data) {
                // Checked before writing so no temp file is created for a session that has since
                // changed.
                if (!requireCloudSaveAccount(requestId, accountKey)) return;
                try {
                    // createTempFile gives each download its own file in the cache dir, so two
                    // downloads cannot overwrite each other.
                    File outputFile = File.createTempFile(
                        "tap-cloud-",
                        ".json",
                        cocosActivity.getCacheDir()
                    );
                    try (FileOutputStream output = new FileOutputStream(outputFile, false)) {
                        output.write(data);
                    }
                    JSONObject result = new JSONObject();
                    result.put("localPath", outputFile.getAbsolutePath());
                    result.put("temporaryFile", true);
                    // The account is checked once more when sending; if it changed, the file is
                    // deleted. On success the file is left for the script, and temporaryFile marks
                    // it as such.
                    if (!sendCloudSaveSuccess(requestId, accountKey, result)) {
                        outputFile.delete();
                    }
                } catch (Exception error) {
                    sendCloudSaveError(requestId, -1, error.getMessage());
                }
            }

            @Override
            public void onArchiveCoverResult(byte[] archiveCover) {}

            @Override
            public void onRequestError(int code, String message) {
                // Once the account changed, the account error replaces the SDK's own error report.
                if (!requireCloudSaveAccount(requestId, accountKey)) return;
                sendCloudSaveError(requestId, code, message);
            }
        };
    }

    /**
     * Builds the uuid, fileId and name fields that the script and the list check use, each "" when
     * no getter or field yields a value.
     */
    private static JSONObject archiveToJson(ArchiveData archive) throws JSONException {
        JSONObject item = new JSONObject();
        item.put(
            "uuid",
            readArchiveValue(
                archive,
                new String[] {"getUuid", "getUUID", "getArchiveUuid", "getArchiveUUID"},
                new String[] {"uuid", "archiveUuid", "archiveUUID"}
            )
        );
        item.put(
            "fileId",
            readArchiveValue(
                archive,
                new String[] {"getFileId", "getFileID", "getArchiveFileId", "getArchiveFileID"},
                new String[] {"fileId", "fileID", "archiveFileId", "archiveFileID"}
            )
        );
        item.put(
            "name",
            readArchiveValue(
                archive,
                new String[] {"getName", "getArchiveName"},
                new String[] {"name", "archiveName"}
            )
        );
        return item;
    }

    // Reads a value by trying getters first, then declared fields, via reflection
    private static String readArchiveValue(
        ArchiveData archive,
        String[] methodNames,
        String[] fieldNames
    ) {
        // The first non-null result wins, in array order. If getUuid returns null, getUUID is
        // tried next; any exception, such as a missing method, just moves on to the next name.
        for (String methodName : methodNames) {
            try {
                Method method = archive.getClass().getMethod(methodName);
                Object value = method.invoke(archive);
                if (value != null) {
                    return String.valueOf(value);
                }
            } catch (Exception ignored) {
            }
        }
        // getDeclaredField only looks at fields declared on the runtime class itself, not
        // inherited ones; setAccessible lets private fields be read.
        for (String fieldName : fieldNames) {
            try {
                Field field = archive.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(archive);
                if (value != null) {
                    return String.valueOf(value);
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    private static void sendArchiveResult(
        String requestId,
        String accountKey,
        ArchiveData archive
    ) {
        try {
            JSONObject data = new JSONObject();
            data.put("archive", archiveToJson(archive));
            sendCloudSaveSuccess(requestId, accountKey, data);
        } catch (Exception error) {
            sendCloudSaveError(requestId, -1, error.getMessage());
        }
    }

    /**
     * When the account check fails, the helper has already sent the account error; the false
     * return lets callers undo work, as the download path does by deleting its file.
     */
    private static boolean sendCloudSaveSuccess(
        String requestId,
        String accountKey,
        JSONObject data
    ) {
        if (!requireCloudSaveAccount(requestId, accountKey)) return false;
        sendCloudSaveResult(requestId, true, 0, "", data);
        return true;
    }

    private static void sendCloudSaveError(String requestId, int code, String message) {
        sendCloudSaveResult(requestId, false, code, message, new JSONObject());
    }

    /**
     * Every cloud result uses one envelope, {requestId, success, code, message, data}, and a null
     * message is sent as "".
     */
    private static void sendCloudSaveResult(
        String requestId,
        boolean success,
        int code,
        String message,
        JSONObject data
    ) {
        try {
            JSONObject result = new JSONObject();
            result.put("requestId", requestId);
            result.put("success", success);
            result.put("code", code);
            result.put("message", message == null ? "" : message);
            result.put("data", data);
            sendBridge("cloudSaveResult", result.toString());
        } catch (Exception error) {
            Log.e("TapCloudSave", "Unable to encode cloud result", error);
        }
    }

    /**
     * Sends its own error, so callers only need to return. The three outcomes are no account or
     * SDK not initialized, a different open id than accountKey, and an SDK exception.
     */
    private static boolean requireCloudSaveAccount(String requestId, String accountKey) {
        try {
            TapTapAccount current = initialized ? TapTapLogin.getCurrentTapAccount() : null;
            if (current == null) {
                sendCloudSaveError(requestId, -1, "tap_cloud_login_required");
                return false;
            }
            if (!accountKey.equals(current.getOpenId())) {
                sendCloudSaveError(requestId, -1, "tap_cloud_account_changed");
                return false;
            }
            return true;
        } catch (Exception error) {
            sendCloudSaveError(requestId, -1, "tap_cloud_account_unavailable");
            return false;
        }
    }

    /**
     * The confirm button finishes the activity and cancel only dismisses the dialog; type is not
     * read.
     */
    public static void exitGame(String type) {
        cocosActivity.runOnUiThread(() -> {
            new AlertDialog.Builder(cocosActivity)
                .setTitle("退出游戏")
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("确定", (d, i) -> cocosActivity.finish())
                .setNegativeButton("取消", null)
                .show();
        });
    }

    public static void showExplorer(String url) {
        cocosActivity.runOnUiThread(()->{
            // Hands the URL to whichever activity handles ACTION_VIEW for it.
            final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            cocosActivity.startActivity(intent);
        });
    }
    //获取 Meta 信息
    private static ApplicationInfo getMetaInfo() throws PackageManager.NameNotFoundException {
        return cocosActivity.getPackageManager().getApplicationInfo(cocosActivity.getPackageName(), PackageManager.GET_META_DATA);
    }
    // Ad settings come from the manifest meta-data as well; the placeholders are the defaults.
    private static long getMetaLong(String key, long defaultValue) {
        try {
            // A missing bundle or key, or a non-number value, gives the default. An integer entry
            // of 1234 becomes 1234L, while a string "1234" gives the default.
            Object value = getMetaInfo().metaData.get(key);
            return value instanceof Number ? ((Number) value).longValue() : defaultValue;
        } catch (Exception error) {
            return defaultValue;
        }
    }

    private static String getMetaString(String key, String defaultValue) {
        try {
            // An absent key gives the default, and any lookup exception also falls back to it.
            return getMetaInfo().metaData.getString(key, defaultValue);
        } catch (Exception error) {
            return defaultValue;
        }
    }
    //获取渠道id
    public static int getChannel() throws PackageManager.NameNotFoundException {
        // Unlike the private helpers, these getters pass NameNotFoundException to the caller; the
        // defaults apply only to a missing key.
        return getMetaInfo().metaData.getInt("channel", 0); //获取 Meta 中的 int 值
    }
    //是否是 Debug 版本
    public static int getDebug() throws PackageManager.NameNotFoundException {
        return getMetaInfo().metaData.getInt("isDebug", 0);
    }
    //获取版本号
    public static int getVersion() throws PackageManager.NameNotFoundException {
        // A missing version entry reads as 1, while channel and isDebug default to 0.
        return getMetaInfo().metaData.getInt("version", 1);
    }

    /**
     * Sends at most one OnSDKActionResult per pending login. For example, success with userId
     * "abc" sends {"success":true,"userId":"abc","code":"","errorMessage":""}; success with an
     * empty userId becomes a tap_login_user_missing failure. Success also sets the ad account.
     */
    private static void finishLogin(boolean success, String code, String message) {
        if (!loginPending) return;
        loginPending = false;
        if (success && userId.isEmpty()) {
            success = false;
            code = "tap_login_user_missing";
            message = "TapTap account ID is missing";
        }
        if (success) setAdAccount(userId);
        try {
            JSONObject data = new JSONObject();
            data.put("success", success);
            data.put("userId", success ? userId : "");
            data.put("code", code);
            // A null message falls back to the code string, so the script always gets some text.
            data.put("errorMessage", message != null ? message : code);
            sendBridge("OnSDKActionResult", data.toString());
        } catch (Exception error) {
            Log.e("TapSDK", "Unable to encode login result", error);
        }
    }

    /**
     * Stores the open id before compliance starts, because the compliance success path and
     * hasSignedInTapAccount read userId; the login result arrives later through the compliance
     * callback.
     */
    private static void verifyAccount(TapTapAccount account) {
        try {
            userId = account.getOpenId();
            if (userId == null || userId.isEmpty()) {
                finishLogin(false, "tap_login_user_missing", "TapTap account ID is missing");
                return;
            }
            TapTapCompliance.startup(cocosActivity, userId);
        } catch (Exception error) {
            finishLogin(false, "tap_compliance_failed", error.getMessage());
        }
    }

    /**
     * Null strings are sent as "". code is the SDK result code, and errorCode is 0 on success or
     * the failure code, such as 80002 for login required.
     */
    private static void sendAchievementResult(
        boolean success,
        int code,
        String achievementId,
        String achievementName,
        String achievementType,
        long currentSteps,
        int errorCode,
        String errorMessage
    ) {
        try {
            JSONObject data = new JSONObject();
            data.put("success", success);
            data.put("code", code);
            data.put("achievementId", achievementId == null ? "" : achievementId);
            data.put("achievementName", achievementName == null ? "" : achievementName);
            data.put("achievementType", achievementType == null ? "" : achievementType);
            data.put("currentSteps", currentSteps);
            data.put("errorCode", errorCode);
            data.put("errorMessage", errorMessage == null ? "" : errorMessage);
            sendBridge("achievementResult", data.toString());
        } catch (Exception error) {
            Log.e("TapAchievement", "Unable to encode achievement result", error);
        }
    }

    private static void sendAdResult(String requestId, boolean rewarded) {
        // Built by hand with a quoted requestId, so "r1" rewarded gives
        // {"requestId":"r1","success":true}.
        sendBridge("OnAdSee", "{\"requestId\":" + JSONObject.quote(requestId) + ",\"success\":" + rewarded + "}");
    }

    /**
     * Both method and payload are quoted as JavaScript string literals, so the JSON payload
     * arrives as a string argument. The guard skips the call when
     * cc.CNativeCallBack.NativeCallBack is not defined, and evaluation happens on the GL thread.
     */
    private static void sendBridge(String method, String payload) {
        String script = "if(cc.CNativeCallBack&&cc.CNativeCallBack.NativeCallBack)"
            + "{cc.CNativeCallBack.NativeCallBack("
            + JSONObject.quote(method) + "," + JSONObject.quote(payload) + ");}";
        cocosActivity.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(script));
    }

    // Reports success only once both the reward verification and the close event have arrived
    private static final class RewardedAdCallback implements DirichletAdNative.RewardVideoAutoAdListener {
        /**
         * rewardVerified and adClosed are only touched in the handlers posted to MAIN_THREAD, so
         * they change in a single order.
         */
        private final String requestId;
        private boolean rewardVerified;
        private boolean adClosed;

        RewardedAdCallback(String requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onAdShow() {}

        @Override
        public void onAdClick() {}

        @Override
        public void onAdClose() {
            // Closing triggers the success check or the delayed failure on the main thread.
            MAIN_THREAD.post(this::handleClose);
        }

        @Override
        public void onRewardVerify(boolean verified, int amount, String name, int code, String message) {
            // An unverified reward is ignored, so the close that follows ends in failure after the
            // delay.
            if (!verified) return;
            MAIN_THREAD.post(this::handleReward);
        }

        @Override
        public void onError(int code, String message) {
            Log.w(AD_TAG, "Rewarded ad failed: " + code);
            // An error ends the request with failure at once unless it was already finished.
            MAIN_THREAD.post(this::handleError);
        }

        private void handleReward() {
            rewardVerified = true;
            if (adClosed) finish(true);
        }

        /**
         * If the reward arrived first, the close reports success. If the close comes first and the
         * reward follows within 1000 ms, handleReward sees adClosed and reports success, and the
         * later cancel finds activeRewardedAd cleared and does nothing.
         */
        private void handleClose() {
            adClosed = true;
            if (rewardVerified) {
                finish(true);
            } else {
                // Give a late reward verification one second before reporting failure
                MAIN_THREAD.postDelayed(this::cancel, 1000L);
            }
        }

        private void handleError() {
            finish(false);
        }

        private void cancel() {
            finish(false);
        }

        /**
         * The identity check makes this idempotent: the first of reward-after-close, error or
         * timeout wins and later calls return. A callback dropped by releaseRewardedAds or
         * replaced by another ad reports nothing.
         */
        private void finish(boolean rewarded) {
            if (activeRewardedAd != this) return;
            activeRewardedAd = null;
            sendAdResult(requestId, rewarded);
        }
    }
}
