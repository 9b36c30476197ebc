// Stand-in for the Google Mobile Ads SDK: written from this project's callers, not the real library.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.StandInAdNetwork;

/**
 * load posts callback.onAdLoaded(ad) (or onAdFailedToLoad with code 3 for ids in
 * StandInAdNetwork.FAILING_AD_UNIT_IDS) to the main looper. show posts
 * onAdShowedFullScreenContent then onAdDismissedFullScreenContent. The paid event listener is
 * kept but never called.
 */
public final class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private final String adUnitId;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The request and orientation are ignored here, while the real SDK sends them with its ad
     * request.
     */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
            final AppOpenAdLoadCallback callback) {
        StandInAdNetwork.AD_CALLS.add("load " + adUnitId);
        final boolean fails = StandInAdNetwork.loadFails(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fails) {
                    callback.onAdFailedToLoad(new LoadAdError(StandInAdNetwork.NO_FILL, "No fill."));
                } else {
                    callback.onAdLoaded(new AppOpenAd(adUnitId));
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    /**
     * The activity is ignored and dismissal follows at once, while a real app open ad stays on
     * screen until the user closes it.
     */
    public void show(Activity activity) {
        StandInAdNetwork.AD_CALLS.add("show " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                    callback.onAdDismissedFullScreenContent();
                }
            }
        });
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
