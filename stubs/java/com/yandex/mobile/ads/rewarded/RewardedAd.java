// Stand-in for the Yandex Mobile Ads SDK: written from this project's callers, not the real library.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.StandInYandexAds;

/**
 * loadAd posts onAdLoaded (or onAdFailedToLoad, see StandInYandexAds) to the main looper.
 * show() of a loaded ad unloads it and posts onAdShown, onRewarded, then onAdDismissed.
 */
public class RewardedAd {
    /** The reward every shown ad grants. */
    public static final int REWARD_AMOUNT = 1;
    public static final String REWARD_TYPE = "reward";

    private String adUnitId;
    private RewardedAdEventListener listener;
    private boolean loaded;

    public RewardedAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setRewardedAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        StandInYandexAds.REQUESTED_AD_UNIT_IDS.add(adUnitId);
        final AdRequestError error = StandInYandexAds.loadError(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = error == null;
                RewardedAdEventListener l = listener;
                if (l == null) {
                    return;
                }
                if (error != null) {
                    l.onAdFailedToLoad(error);
                } else {
                    l.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RewardedAdEventListener l = listener;
                if (l != null) {
                    l.onAdShown();
                    l.onRewarded(new Reward(REWARD_AMOUNT, REWARD_TYPE));
                    l.onAdDismissed();
                }
            }
        });
    }
}
