/*
 * Keeps a rewarded video ad loaded by trying three ad units in list order, falling back to the
 * next unit when a load fails. callRequest starts a chain at the first unit on the caller's
 * thread. After that, the shared listener and callRequestNew continue it, and callRequestNew posts
 * each load to the UI thread. When the last unit fails, that same unit is retried, no sooner than
 * CALL_TIMEOUT after the previous load. Closing an ad restarts the chain from the first unit. Load
 * state is published through the activity's rewarded_video_loaded field.
 */
package com.galsatix.solitairedeck;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Ads3RewardedVideo {
    /**
     * Minimum gap in milliseconds (60 000) between the previous load and a retry once every unit
     * has failed; it is static and not final, so any code can change it.
     */
    public static int CALL_TIMEOUT = 60 * 1000;

    private final static String TAG = MyActivity.TAG + "_rv3";
    private final String RewardedVideoS1 = "YOUR_REWARDED_VIDEO_AD_UNIT_ID_S1";
    private final String RewardedVideoS2 = "YOUR_REWARDED_VIDEO_AD_UNIT_ID_S2";
    private final String RewardedVideoS3 = "YOUR_REWARDED_VIDEO_AD_UNIT_ID_S3";
    // ad units in the order they are tried on failure
    final private List<String> CurrentList = Arrays.asList(
            RewardedVideoS3,
            RewardedVideoS2,
            RewardedVideoS1
    );


    /**
     * Position in CurrentList of the unit being tried; failures raise it from 0 to 2, and
     * callRequest or a closed ad resets it to 0.
     */
    private int CurrentIndex = 0;

    private String adsId;
    private Timer callAdsRequest;
    /**
     * Time in milliseconds at which the latest load was issued, used to space out retries.
     */
    private long lastCall;
    /**
     * True while a load issued here awaits its callback; the load and failure callbacks return
     * early when it is false, so each load moves the chain at most once.
     */
    private boolean SessionStart;

    public void callRequest(final MyActivity context) {
        RewardedVideoAd rewardedVideo = context.getRewardedVideo();
        rewardedVideo.setRewardedVideoAdListener(adListener);

        // A fresh request always starts again from the first unit, and no earlier retry is left.
        stopTimer();
        CurrentIndex = 0;
        adsId = CurrentList.get(0);

        Log.i(TAG, "adRequest (first) S3");

        SessionStart = true;
        rewardedVideo.loadAd(adsId, context.getAdRequest());
        lastCall = System.currentTimeMillis();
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


    private RewardedVideoAdListener adListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            Log.i(TAG, "onRewardedVideoAdLoaded");
            MyActivity.getActivity().rewarded_video_loaded = true;
            Log.i(TAG, "onAdLoaded");
            // The loaded flag above is set even when this callback is skipped.
            if (!SessionStart) {
                Log.i(TAG, "onAdsLoaded skeep");
                return;
            }
            SessionStart = false;

        }

        @Override
        public void onRewardedVideoAdOpened() {
            Log.i(TAG, "onRewardedVideoAdOpened");
        }

        @Override
        public void onRewardedVideoStarted() {
            Log.i(TAG, "onRewardedVideoStarted");
        }

        @Override
        public void onRewardedVideoAdClosed() {
            Log.i(TAG, "onRewardedVideoAdClosed");
            MyActivity.getActivity().rewarded_video_loaded = false;
            // A pending retry is cancelled so it cannot overlap the fresh chain started here,
            // which prepares the next ad right after one is shown.
            stopTimer();
            CurrentIndex = 0;
            callRequestNew();
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            Log.i(TAG, "onRewarded");
            // The game is notified before the persisted reward counter is incremented.
            MyActivity.getActivity().cppRewardedVideoVerified();
            // commit() writes synchronously, so the count survives an immediate exit.
            SharedPreferences settings = MyActivity.getActivity().getSharedPreferences("save", Context.MODE_PRIVATE);
            int rewarded_ads = settings.getInt("rewarded_ads", 0);
            rewarded_ads++;
            settings.edit().putInt("rewarded_ads", rewarded_ads).commit();
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            Log.i(TAG, "onRewardedVideoAdLeftApplication");
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {
            Log.i(TAG, "onRewardedVideoAdFailedToLoad:" + i);
            MyActivity.getActivity().rewarded_video_loaded = false;
            if (!SessionStart) {
                Log.i(TAG, "onAdFailedToLoad skeep");
                return;
            }
            SessionStart = false;
            // Failure on index 0 moves to index 1 and failure there moves to index 2, each
            // reloaded at once with no delay.
            if (CurrentIndex < 2) {
                CurrentIndex++;

                callRequestNew();
            } else {
                // all units failed: retry, but not more often than CALL_TIMEOUT
                final long aktDelta = System.currentTimeMillis() - lastCall;
                Log.i(TAG, "del=" + aktDelta);
                if (aktDelta > CALL_TIMEOUT) {
                    callRequestNew();
                } else {
                    stopTimer();
                    // The TimerTask runs on the Timer's own thread; callRequestNew moves the
                    // actual load back to the UI thread.
                    callAdsRequest = new Timer();
                    callAdsRequest.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            callRequestNew();
                        }
                    }, CALL_TIMEOUT - aktDelta);

                }
            }
        }

        @Override
        public void onRewardedVideoCompleted() {

        }
    };

    /**
     * Picks the unit for CurrentIndex and posts its load to the UI thread; with no activity or no
     * ad request it returns without loading, and the chain then waits for callRequest or a closed
     * ad.
     */
    private void callRequestNew() {
        final MyActivity context = MyActivity.getActivity();
        if (context == null) {
            Log.i(TAG, "skeep loadAds");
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
                RewardedVideoAd rewardedVideo = context.getRewardedVideo();
                if (rewardedVideo == null)
                    rewardedVideo = context.ReCreateRewardedVideo();
                // The label counts down: index 0 logs S3 and index 2 logs S1.
                Log.i(TAG, "adRequest: S" + (3 - CurrentIndex));
                // Set before loadAd so the callback for this load is accepted rather than skipped.
                SessionStart = true;
                rewardedVideo.setRewardedVideoAdListener(adListener);
                rewardedVideo.loadAd(adsId, request);
                lastCall = System.currentTimeMillis();
            }
        });
    }

}
