package com.taptap.sdk.achievement.options;

// Stand-in for the achievements service's options.
public final class TapTapAchievementOptions {
    final boolean enableToast;

    public TapTapAchievementOptions(boolean enableToast) {
        this.enableToast = enableToast;
    }
}
