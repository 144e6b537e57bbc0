/*
 * The ad kinds; AdLoader.requestKind gives scheduler request kinds for four of these six.
 */
package com.tapsdk.tapad.group;

public enum AdType {
    Banner, ExpressFeedAd, NativeFeedAd, InterstitialAd, SplashAd, RewardedAd
}
