// Stand-in for the Yandex Mobile Ads SDK: written from this project's callers, not the real library.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.StandInYandexAds;

/**
 * loadAd posts onAdLoaded (or onAdFailedToLoad, see StandInYandexAds) to the main looper.
 * destroy() drops the listener, so results still pending are not delivered.
 */
public class BannerAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private BannerAdEventListener listener;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        StandInYandexAds.REQUESTED_AD_UNIT_IDS.add(adUnitId);
        final AdRequestError error = StandInYandexAds.loadError(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BannerAdEventListener l = listener;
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

    public void destroy() {
        listener = null;
    }
}
