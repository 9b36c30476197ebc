// Stand-in for the Google Mobile Ads SDK: written from this project's callers, not the real library.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInAdNetwork;

/**
 * Made by MobileAds.getRewardedVideoAdInstance. Loads post onRewardedVideoAdLoaded (or
 * onRewardedVideoAdFailedToLoad(3) for ids in StandInAdNetwork.FAILING_AD_UNIT_IDS) to the main
 * looper. show() of a loaded video unloads it and posts opened, started, onRewarded, completed,
 * closed.
 */
public class RewardedVideoAd {
    /** The reward every shown video grants. */
    public static final String REWARD_TYPE = "reward";
    public static final int REWARD_AMOUNT = 1;

    private RewardedVideoAdListener listener;
    private boolean loaded;
    private String adUnitId;

    public RewardedVideoAd() {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        this.adUnitId = adUnitId;
        StandInAdNetwork.AD_CALLS.add("load " + adUnitId);
        final boolean fails = StandInAdNetwork.loadFails(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = !fails;
                RewardedVideoAdListener l = listener;
                if (l == null) {
                    return;
                }
                if (fails) {
                    l.onRewardedVideoAdFailedToLoad(StandInAdNetwork.NO_FILL);
                } else {
                    l.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        StandInAdNetwork.AD_CALLS.add("show " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoAdListener l = listener;
                if (l == null) {
                    return;
                }
                l.onRewardedVideoAdOpened();
                l.onRewardedVideoStarted();
                l.onRewarded(new RewardItem(REWARD_TYPE, REWARD_AMOUNT));
                l.onRewardedVideoCompleted();
                l.onRewardedVideoAdClosed();
            }
        });
    }
}
