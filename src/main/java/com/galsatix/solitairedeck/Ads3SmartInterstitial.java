/*
 * Keeps an interstitial ad loaded by trying three ad units in list order, moving to the next unit
 * after each failed load. Attempts start at least CALL_TIMEOUT after the previous one. Here the
 * unit id is set on the InterstitialAd object itself, so both callRequest and callRequestNew
 * recreate the object through the activity when it already holds a different id. After the third
 * unit fails, nothing further is scheduled until an ad closes or callRequest runs again. Load and
 * show state live in static fields of MyActivity.
 */
package com.galsatix.solitairedeck;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Ads3SmartInterstitial{
    /**
     * Minimum spacing in milliseconds (4000) between the start of one load and the next fallback
     * attempt.
     */
    public static int CALL_TIMEOUT = 1000 * 4;

    private final static String TAG = MyActivity.TAG + "_inter3";
    public final static String Ads6CurrentRating = "SmartInterstitialCurrentRating";
    private final String SmartInterstitialS1 = "YOUR_INTERSTITIAL_AD_UNIT_ID_S1";
    private final String SmartInterstitialS2 = "YOUR_INTERSTITIAL_AD_UNIT_ID_S2";
    private final String SmartInterstitialS3 = "YOUR_INTERSTITIAL_AD_UNIT_ID_S3";
    // ad units in the order they are tried on failure
    final private List<String> CurrentList = Arrays.asList(
            SmartInterstitialS3,
            SmartInterstitialS2,
            SmartInterstitialS1
    );


    private int CurrentIndex = 0;

    private String adsId;
    private Timer callAdsRequest;
    /**
     * Time in milliseconds at which the latest load was issued, used to space out fallback
     * attempts.
     */
    private long startCall;
    /**
     * True while a load issued here awaits its callback; load and failure callbacks that find it
     * false return early.
     */
    private boolean SessionStart;



    public void callRequest(final MyActivity context) {
        InterstitialAd smartInterstitial = context.getSmartInterstitial();
        smartInterstitial.setAdListener(adListener);

        // A call here always restarts the chain at the first unit.
        CurrentIndex = 0;
        adsId = CurrentList.get(0);

        final String smartAdUnitId = smartInterstitial.getAdUnitId();
        // A fresh object with no id just takes the first unit's id.
        if (smartAdUnitId == null || smartAdUnitId.isEmpty()) {
            Log.i(TAG, "setAdsEmpty");
            smartInterstitial.setAdUnitId(adsId);
        } else if (!adsId.equals(smartAdUnitId)) {
            // the ad unit id can only be set once, so a new ad object is needed
            Log.i(TAG, "ReCreateAdView");
            smartInterstitial = context.ReCreateSmartInterstitialAd();
            smartInterstitial.setAdListener(adListener);
            // If setting the id throws, no load is issued.
            try {
                smartInterstitial.setAdUnitId(adsId);
            } catch (Exception e) {
                Log.e(TAG, "setAdUnitId afiled", e);
                return;
            }
        }

        Log.i(TAG, "adRequest (first) S3");

        SessionStart = true;
        smartInterstitial.loadAd(context.getAdRequest());
        startCall = System.currentTimeMillis();
    }

    private void stopTimer() {
        try {
            if (callAdsRequest != null) {
                callAdsRequest.cancel();
                callAdsRequest = null;
            }
        } catch (Exception e) {
            Log.i(TAG, "stopTimer failed", e);
        }
    }


    private AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Log.i(TAG, "onAdLoaded");
            // Both flags are set on every load callback, including skipped ones.
            MyActivity.smart_interstitial_loaded = true;
            MyActivity.smart_interstitial_Shown = true;
            if (!SessionStart) {
                Log.i(TAG, "onAdsLoaded skeep");
                return;
            }
            SessionStart = false;
        }

        @Override
        public void onAdFailedToLoad(int i) {
            Log.i(TAG, "onAdFailedToLoad");
            if (!SessionStart) {
                Log.i(TAG, "onAdFailedToLoad skeep");
                return;
            }
            SessionStart = false;
            // Example: a failure 1500 ms after the load started schedules the next unit after 2500
            // ms, while one after 5000 ms reloads at once. A failure at index 2 falls through, so
            // the chain stops there.
            if (CurrentIndex < 2) {
                CurrentIndex++;
                final long timeDelta = System.currentTimeMillis() - startCall;
                Log.i(TAG, "del=" + timeDelta);
                if (timeDelta > CALL_TIMEOUT) {
                    callRequestNew();
                } else {
                    stopTimer();
                    callAdsRequest = new Timer();
                    callAdsRequest.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            callRequestNew();
                        }
                    }, CALL_TIMEOUT - timeDelta);
                }
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        @Override
        public void onAdClosed() {
            final MyActivity context = MyActivity.getActivity();
            if (context != null) {
                MyActivity.smart_interstitial_loaded = false;
                MyActivity.smart_interstitial_Shown = true;
                // After an ad closes, the chain restarts at the first unit immediately, with no
                // spacing delay.
                CurrentIndex = 0;
                callRequestNew();
            }
            super.onAdClosed();
        }
    };

    private void callRequestNew() {
        final MyActivity context = MyActivity.getActivity();
        if (context == null) {
            Log.i(TAG, "skip loadAds");
            return;
        }
        // Clamped so an index past the end still selects the last unit.
        final int i = Math.min(CurrentIndex, CurrentList.size() - 1);
        adsId = CurrentList.get(i);
        final AdRequest request = context.getAdRequest();
        if (request == null)
            return;

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InterstitialAd smartInterstitial = context.getSmartInterstitial();
                if (smartInterstitial == null)
                    smartInterstitial = context.ReCreateSmartInterstitialAd();
                final String smartAdUnitId = smartInterstitial.getAdUnitId();
                if (smartAdUnitId == null || smartAdUnitId.isEmpty()) {
                    Log.i(TAG, "setAdsEmpty");
                    smartInterstitial.setAdUnitId(adsId);
                } else if (!adsId.equals(smartAdUnitId)){
                    Log.i(TAG, "ReCreateAdView");
                    // A recreated object that already carries an id is recreated once more; if it
                    // still carries one, the attempt ends here with no load issued.
                    smartInterstitial = context.ReCreateSmartInterstitialAd();
                    String smartAdUnitIdNew = smartInterstitial.getAdUnitId();
                    if (smartAdUnitIdNew != null && !smartAdUnitIdNew.isEmpty()) {
                        smartInterstitial = context.ReCreateSmartInterstitialAd();
                        smartAdUnitIdNew = smartInterstitial.getAdUnitId();
                    }
                    if (smartAdUnitIdNew != null && !smartAdUnitIdNew.isEmpty())
                        return;
                    try {
                        smartInterstitial.setAdUnitId(adsId);
                    } catch (Exception e) {
                        Log.e(TAG, "setAdUnitId afiled", e);
                        return;
                    }
                }

                // The label counts down: index 0 logs S3 and index 2 logs S1.
                Log.i(TAG, "adRequest: S" + (3 - CurrentIndex));
                // Set before loadAd so the callback for this load is accepted rather than skipped.
                SessionStart = true;
                smartInterstitial.setAdListener(adListener);
                smartInterstitial.loadAd(request);
                startCall = System.currentTimeMillis();
            }
        });
    }

}
