package com.taptap.sdk.achievement.options;

// Stand-in for the achievements service's options.
public final class TapTapAchievementOptions {
    public TapTapAchievementOptions(boolean enableToast) {
    }
}
