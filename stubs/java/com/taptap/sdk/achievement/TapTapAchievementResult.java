package com.taptap.sdk.achievement;

// Stand-in for an achievement's state as the achievements service reports it.
public final class TapTapAchievementResult {
    /** NORMAL achievements are unlocked at once; INCREMENTAL ones count steps. */
    public enum Type { NORMAL, INCREMENTAL }

    private final String achievementId;
    private final Type achievementType;
    private final long currentSteps;

    TapTapAchievementResult(String achievementId, Type achievementType, long currentSteps) {
        this.achievementId = achievementId;
        this.achievementType = achievementType;
        this.currentSteps = currentSteps;
    }

    public String getAchievementId() {
        return achievementId;
    }

    /** The stand-in has no catalogue of display names: an achievement is named by its id. */
    public String getAchievementName() {
        return achievementId;
    }

    public Type getAchievementType() {
        return achievementType;
    }

    public long getCurrentSteps() {
        return currentSteps;
    }
}
