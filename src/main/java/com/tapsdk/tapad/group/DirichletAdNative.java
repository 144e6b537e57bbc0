/*
 * The app-facing ad API: four show calls, one per ad kind, each taking a request, a listener and a
 * place to show the ad, which is an Activity or a container view. AdLoader implements the show
 * calls by passing each to its auto-pool shell. The load listeners receive either a loaded public
 * ad or an error code and message. The auto-ad listeners report show, click, close and error, and
 * the reward listener adds a reward verification.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

/**
 * The app's ad calls: each show call loads through the auto pool and shows the ad it delivers.
 */
public interface DirichletAdNative {

    void showRewardVideoAutoAd(DirichletAdRequest request, Activity activity, RewardVideoAutoAdListener listener);

    void showInterstitialAutoAd(DirichletAdRequest request, Activity activity, InterstitialAutoAdListener listener);

    void showBannerAutoAd(DirichletAdRequest request, Context context, ViewGroup container, BannerAutoAdListener listener);

    void showSplashAutoAd(DirichletAdRequest request, ViewGroup container, SplashAutoAdListener listener);

    /**
     * The load adapters wrap the scheduler's winning candidate in the public ad for onXxxAdLoad
     * and pass failures to onError unchanged, such as AdLoader's 200003.
     */
    interface BannerAdListener {
        void onBannerAdLoad(DirichletBannerAd ad);

        void onError(int code, String message);
    }

    interface InterstitialAdListener {
        void onInterstitialAdLoad(DirichletInterstitialAd ad);

        void onError(int code, String message);
    }

    interface RewardVideoAdListener {
        void onRewardVideoAdLoad(DirichletRewardVideoAd ad);

        void onError(int code, String message);
    }

    interface SplashAdListener {
        void onSplashAdLoad(DirichletSplashAd ad);

        void onError(int code, String message);
    }

    /**
     * What every auto ad tells the app.
     */
    interface AutoAdListener {
        /**
         * AutoAdCallback forwards show, click and close only after the core acknowledges the event
         * on the lease, while onError reaches the listener directly.
         */
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onError(int code, String message);
    }

    interface BannerAutoAdListener extends AutoAdListener {
    }

    interface InterstitialAutoAdListener extends AutoAdListener {
    }

    interface RewardVideoAutoAdListener extends AutoAdListener {
        void onRewardVerify(boolean verified, int amount, String name, int code, String message);
    }

    interface SplashAutoAdListener extends AutoAdListener {
    }
}
