/*
 * Reward-video load parameters: the base request, image size and mode, native-render flag, reward
 * amount and name, user id and one extra string. Values are stored exactly as given, with no
 * checks, so the loader receives whatever the caller passed.
 */
package com.tapsdk.tapad.group.adapter;

public final class AdapterRewardLoadRequest {
    public final AdapterLoadRequest base;
    public final int imageWidth;
    public final int imageHeight;
    public final int imageMode;
    public final boolean nativeRender;
    public final int rewardAmount;
    public final String rewardName;
    public final String userId;
    public final String extra1;

    public AdapterRewardLoadRequest(AdapterLoadRequest base, int imageWidth, int imageHeight, int imageMode,
                                    boolean nativeRender, int rewardAmount, String rewardName, String userId,
                                    String extra1) {
        this.base = base;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.imageMode = imageMode;
        this.nativeRender = nativeRender;
        this.rewardAmount = rewardAmount;
        this.rewardName = rewardName;
        this.userId = userId;
        this.extra1 = extra1;
    }
}
