package com.taptap.sdk.achievement;

// Stand-in for the achievements service's result callback.
public interface TapAchievementCallback {
    void onAchievementSuccess(int code, TapTapAchievementResult result);

    void onAchievementFailure(String achievementId, int code, String message);
}
