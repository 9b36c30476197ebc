// Stand-in for the Google Mobile Ads SDK: written from this project's callers, not the real library.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads post onAdLoaded (or onAdFailedToLoad(3) for ids in StandInAdNetwork.FAILING_AD_UNIT_IDS)
 * to the main looper. show() of a loaded ad unloads it and posts onAdOpened then onAdClosed.
 */
public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** The id can be set only once. */
    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on InterstitialAd.");
        }
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        StandInAdNetwork.AD_CALLS.add("load " + adUnitId);
        final boolean fails = StandInAdNetwork.loadFails(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = !fails;
                AdListener listener = adListener;
                if (listener == null) {
                    return;
                }
                if (fails) {
                    listener.onAdFailedToLoad(StandInAdNetwork.NO_FILL);
                } else {
                    listener.onAdLoaded();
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
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdOpened();
                    listener.onAdClosed();
                }
            }
        });
    }
}
