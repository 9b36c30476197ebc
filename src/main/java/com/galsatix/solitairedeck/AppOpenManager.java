/*
 * Shows a Google Mobile Ads app open ad each time the whole app returns to the foreground, and
 * keeps one loaded ad ready for the next time. Two sources feed it: activity callbacks keep
 * currentActivity pointing at the latest started or resumed activity, and the process lifecycle's
 * ON_START calls showAdIfAvailable. That method either shows the cached ad on currentActivity or
 * starts fetchAd. After the ad is dismissed the cache is cleared and another load begins. The
 * cached ad, its load time and the static isShowingAd flag are the shared state, and stop undoes
 * both registrations made by the constructor.
 */
package com.galsatix.solitairedeck;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

/** Loads and shows app open ads when the app comes to the foreground. */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = "main AppOpenManager";
    /**
     * Cached ad; null before the first successful load and again after each dismissal, which makes
     * isAdAvailable return false.
     */
    private AppOpenAd appOpenAd = null;
    private Activity currentActivity;

    private final Application myApplication;

    /**
     * Static, so every instance shares it; it is true from the moment an ad appears until it is
     * dismissed, which blocks a second show.
     */
    private static boolean isShowingAd = false;
    /**
     * Wall-clock milliseconds of the last successful load; 0 before any load.
     */
    private long loadTime = 0;
    /**
     * When true, fetchAd loads from AD_UNIT_ID_DEBUG instead of AD_UNIT_ID.
     */
    public static boolean TEST_ADS2 = false;
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final String AD_UNIT_ID_DEBUG = "ca-app-pub-3940256099942544/3419835294";
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;

    private OnPaidEventListener onPaidEventListenerAppOpen = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            MyActivity.logPaidEvent(adValue, "AppOpen");
        }
    };

    /**
     * Registers with both callback sources; stop must be called to remove them, because the
     * application and the process lifecycle hold a reference to this object.
     */
    public AppOpenManager(Application myApplication) {
        this.myApplication = myApplication;
        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void stop() {
        this.myApplication.unregisterActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        currentActivity = null;
    }

    /** LifecycleObserver method that shows the app open ad when the app moves to foreground. */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Runs once per move to the foreground, because the process lifecycle sends ON_START only
        // when the first activity starts after all were stopped.
        showAdIfAvailable();
        Log.d(LOG_TAG, "onStart");
    }

    /** Request an ad. */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** Utility method to check if ad was loaded more than n hours ago. */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // Example: an ad loaded 3 hours ago gives 10,800,000 ms, which is below 4 × 3,600,000 =
        // 14,400,000, so it counts as fresh; at 5 hours it does not.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /** Check if ad exists and can be shown. */
    public boolean isAdAvailable() {
        // All four conditions must hold: a loaded ad, at most 4 hours old, the
        // app_open_ads_enabled flag (read with a default of true) and
        // MyActivity.nativeTimeToShowAds().
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4) && MyActivity.tagManager_getBoolean("app_open_ads_enabled", true) && MyActivity.nativeTimeToShowAds();
    }

    /** Load ad. */
    public void fetchAd() {
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            return;
        }

        // Each fetch builds a fresh callback. On success it replaces the cached ad and stamps
        // loadTime; a failure leaves the state alone, so the next foreground tries again.
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    /** Called when an app open ad has loaded. */
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                    }

                    /** Called when an app open ad has failed to load. */
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                    }
                };
        AdRequest request = getAdRequest();
        // Requests a portrait ad with the application as context, so loading does not depend on
        // any activity.
        AppOpenAd.load(
                this.myApplication, TEST_ADS2 ? AD_UNIT_ID_DEBUG : AD_UNIT_ID, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared whichever activity is destroyed, so currentActivity can stay null until another
        // activity starts or resumes.
        currentActivity = null;
    }

    /** Shows the ad if one isn't already showing. */
    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && isAdAvailable()) {
            try {
                // Skips showing while MyActivity reports no activity, a pending privacy policy or
                // another full-screen ad on screen.
                if ((MyActivity.getActivity() == null) || MyActivity.privacy_policy_needed || MyActivity.isFullScreenAdShown) {
                    return;
                }
            } catch (Exception err) {
                Log.e("main", "showAdIfAvailable failed", err);
            }
            Log.d(LOG_TAG, "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            // Clearing the cache first lets fetchAd pass its isAdAvailable check
                            // and load a replacement.
                            isShowingAd = false;

                            fetchAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {}

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Set on display rather than before show, so the flag reflects an ad
                            // that is actually on screen.
                            isShowingAd = true;
                        }
                    };
            // Both listeners are attached before show, so this ad's dismiss, show and paid events
            // reach them.
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.setOnPaidEventListener(onPaidEventListenerAppOpen);
            appOpenAd.show(currentActivity);

        } else {
            Log.d(LOG_TAG, "Can not show ad.");
            // Refills the cache; fetchAd returns at once if an ad is still available, for example
            // when only isShowingAd blocked the show.
            fetchAd();
        }
    }


}
