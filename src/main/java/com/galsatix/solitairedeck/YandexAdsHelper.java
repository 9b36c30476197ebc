/*
 * Manages banner, interstitial and rewarded ads through the Yandex mobile ads SDK for MyActivity,
 * turned on or off by a JSON config that init reads once. init creates the interstitial and
 * rewarded ads and starts loading them at once. The banner view is only built on the first
 * bannerLoad(true) or bannerShow(true). Each ad format keeps its own AdState; the SDK listeners
 * move it between NONE, LOADING and LOADED and report results back through MyActivity's static
 * methods. A failed interstitial or rewarded load is retried on a Timer, spaced so that each new
 * load starts at least the pause length after the previous one began, and a shown ad at once
 * starts loading its successor.
 */
package com.galsatix.solitairedeck;

import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class YandexAdsHelper {
    private static final String TAG_YANDEX = "TADS_YNDX";
    private static final String TAG_BANNER = "TADS_BANNER_YNDX";
    private static final String TAG_INTERSTITIAL = "TADS_INTERSTITIAL_YNDX";
    private static final String TAG_REWARDED = "TADS_REWARDED_YNDX";
    /**
     * While false, every Log.d call guarded by it is skipped; the Log.i calls in the timer-cancel
     * paths still log.
     */
    private static final boolean TRACE_ADS = false;

    /**
     * Minimum gap between the start of one load attempt and the retry that follows a failure.
     */
    private static final int INTERSTITIAL_LOAD_ATTEMPT_PAUSE_MILLIS = 4000;
    private static final int REWARDED_LOAD_ATTEMPT_PAUSE_MILLIS = 4000;

    private BannerAdView mBannerAdView;
    /**
     * NONE means no ad and no request in flight, LOADING means a request is pending, and LOADED
     * means the ad can be shown.
     */
    private enum AdState {
        NONE,
        LOADING,
        LOADED
    }
    private AdState bannerState = AdState.NONE;
    /**
     * Last visibility asked for through bannerShow, kept so that a banner that finishes loading
     * later can honour it.
     */
    private boolean bannerVisibility = false;
    protected BannerAdEventListener mBannerAdEventListener = new BannerAdEventListener() {
        @Override
        public void onAdLoaded() {
            if (TRACE_ADS) Log.d(TAG_BANNER,"onAdLoaded()");

            // Height is read from the ad size the view was created with and passed to MyActivity
            // before any visibility change.
            bannerState = AdState.LOADED;

            int height = mBannerAdView.getAdSize().getHeight();
            MyActivity.sendBannerHeight(height);
            // A load on its own does not reveal the banner: if no show was asked for,
            // bannerShow(false) runs now that the state is LOADED and makes the view invisible.
            if( !bannerVisibility ){
                bannerShow(false);
            }
        }

        @Override
        public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
            if (TRACE_ADS)Log.d(TAG_BANNER,"onAdFailedToLoad() "+ adRequestError.toString());
            // Only the state is reset; banner failures schedule no retry, so a new request waits
            // for the next bannerLoad(true) or bannerShow(true).
            bannerState = AdState.NONE;
        }

        @Override
        public void onAdClicked() {
            if (TRACE_ADS)Log.d(TAG_BANNER,"onAdClicked");
        }

        @Override
        public void onLeftApplication() {
            if (TRACE_ADS)Log.d(TAG_BANNER,"onLeftApplication");
        }

        @Override
        public void onReturnedToApplication() {
            if (TRACE_ADS)Log.d(TAG_BANNER,"onReturnedToApplication");
        }

        @Override
        public void onImpression(@Nullable ImpressionData impressionData) {
            if (TRACE_ADS)Log.d(TAG_BANNER,"onImpression " + impressionData);
        }
    };

    //InterstitialAdEventListener ===================================================================
    private InterstitialAd mInterstitialAd;
    private AdState interstitialState = AdState.NONE;
    private Timer interstitialTimer = null;
    /**
     * Time the latest interstitial load started, used by the failure handler to space out retries.
     */
    private long interstitialLastMillis = 0;
    protected InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {
        @Override
        public void onAdLoaded() {
            if (TRACE_ADS) Log.d(TAG_INTERSTITIAL,"onAdLoaded()");
            interstitialState = AdState.LOADED;
            MyActivity.cppInterstitialAdLoaded(true);
        }

        @Override
        public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
            if (TRACE_ADS)Log.d(TAG_INTERSTITIAL,"onAdFailedToLoad() "+ adRequestError.toString());
            interstitialState = AdState.NONE;
            // Any error code other than 3 schedules a retry; code 3 leaves the state at NONE with
            // no retry.
            if( adRequestError.getCode() != 3 ) {
                // Example: a load starts at t and fails at t+1500 ms, so diff = 4000 - 1500 = 2500
                // and the retry fires 2500 ms later; a failure at t+5000 ms gives -1000 and the
                // retry starts at once.
                long diff = INTERSTITIAL_LOAD_ATTEMPT_PAUSE_MILLIS - (System.currentTimeMillis() - interstitialLastMillis);
                interstitialLoadPause(diff);
            }
        }

        @Override
        public void onAdClicked() {
            if (TRACE_ADS)Log.d(TAG_INTERSTITIAL,"onAdClicked");
        }

        @Override
        public void onLeftApplication() {
            if (TRACE_ADS)Log.d(TAG_INTERSTITIAL,"onLeftApplication");
        }

        @Override
        public void onReturnedToApplication() {
            if (TRACE_ADS)Log.d(TAG_INTERSTITIAL,"onReturnedToApplication");
        }

        @Override
        public void onImpression(@Nullable ImpressionData impressionData) {
            if (TRACE_ADS)Log.d(TAG_INTERSTITIAL,"onImpression " + impressionData);
        }

        @Override
        public void onAdShown() {
            if (TRACE_ADS)Log.d(TAG_INTERSTITIAL,"onAdShown()");
            // The next interstitial starts loading as soon as this one is displayed, so a later
            // interstitialShow finds it ready.
            interstitialLoad();
            MyActivity.cppInterstitialAdShown(true);
        }

        @Override
        public void onAdDismissed() {
            if (TRACE_ADS)Log.d(TAG_INTERSTITIAL,"onAdDismissed()");
        }
    };

    //RewardedAdEventListener =======================================================================
    private RewardedAd mRewardedAd;
    private AdState rewardedState = AdState.NONE;
    /**
     * Stays -1 until rewardedShow actually displays an ad, then holds the type passed to that
     * call.
     */
    private int rewardedType = -1;
    private Timer rewardedTimer = null;
    private long rewardedLastMillis = 0;
    protected RewardedAdEventListener mRewardedAdEventListener = new RewardedAdEventListener() {
        @Override
        public void onAdLoaded() {
            if (TRACE_ADS)Log.d(TAG_REWARDED,"onAdLoaded()");
            // Unlike the interstitial, nothing is reported to MyActivity here; callers poll
            // rewardedCanShow.
            rewardedState = AdState.LOADED;
        }

        @Override
        public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
            if (TRACE_ADS)Log.d(TAG_REWARDED,"onAdFailedToLoad() "+ adRequestError.toString());
            rewardedState = AdState.NONE;
            if( adRequestError.getCode() != 3 ) {
                long diff = REWARDED_LOAD_ATTEMPT_PAUSE_MILLIS - (System.currentTimeMillis() - rewardedLastMillis);
                rewardedLoadPause(diff);
            }
        }

        @Override
        public void onAdClicked() {
            if (TRACE_ADS)Log.d(TAG_REWARDED,"onAdClicked");
        }

        @Override
        public void onLeftApplication() {
            if (TRACE_ADS)Log.d(TAG_REWARDED,"onLeftApplication");
        }

        @Override
        public void onReturnedToApplication() {
            if (TRACE_ADS)Log.d(TAG_REWARDED,"onReturnedToApplication");
        }

        @Override
        public void onImpression(@Nullable ImpressionData impressionData) {
            if (TRACE_ADS)Log.d(TAG_REWARDED,"onImpression " + impressionData);
        }

        @Override
        public void onAdShown() {
            if (TRACE_ADS)Log.d(TAG_REWARDED,"onAdShown()");
            // Starts loading the next rewarded ad as soon as this one is displayed.
            rewardedLoad();
        }

        @Override
        public void onAdDismissed() {
            if (TRACE_ADS)Log.d(TAG_REWARDED,"onAdDismissed()");
        }

        @Override
        public void onRewarded(Reward reward) {
            if (TRACE_ADS)Log.d(TAG_REWARDED, "onRewarded() "+reward.toString());
            // Only this callback reports a granted reward to MyActivity; showing or dismissing the
            // ad does not.
            MyActivity.cppRewardedVideoVerified(true);
        }
    };
    //===============================================================================================
    private boolean inited = false;
    /**
     * Set by init from the config's "enabled" field; stays false if the config is empty or fails
     * to parse.
     */
    public boolean enabled = false;
    /**
     * Placeholder unit ids, replaced by the config's ids only when the config enables ads.
     */
    private String bannerId = "YANDEX_BANNER_AD_UNIT_ID";
    private String interstitialId = "YANDEX_INTERSTITIAL_AD_UNIT_ID";
    private String rewardedId = "YANDEX_REWARDED_AD_UNIT_ID";

    YandexAdsHelper(){}

    /**
     * Only the first call reads the config, and later calls return the cached result. An empty or
     * unparsable config, or one that lacks an id, leaves enabled false, and it is never read again
     * because inited is still set.
     */
    public boolean init(){
        if( inited ){
            return enabled;
        }
        String yandex_ads = MyActivity.tagManager_getString("yandex_ads");
        if( !yandex_ads.isEmpty() ) {
            try {
                JSONObject ads = new JSONObject( yandex_ads );
                // getInt throws JSONException when the field is missing or not a number, which
                // lands in the catch below.
                enabled = ads.getInt("enabled") != 0;
                if( enabled ) {
                    bannerId = ads.getString("banner_id");
                    interstitialId = ads.getString("interstitial_id");
                    rewardedId = ads.getString("rewarded_id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                enabled = false;
            }
        }
        // Interstitial and rewarded ads start loading right away, while the banner waits until a
        // caller asks for it.
        if( enabled ) {
            interstitialInit();
            rewardedInit();
        }
        inited = true;
        return enabled;
    }

    /**
     * Builds the banner view only once; after bannerLoad(false) destroys it and nulls the field,
     * the next call builds a new one.
     */
    private void bannerInit(){
        if( mBannerAdView==null ) {
            if(TRACE_ADS) Log.d(TAG_BANNER, "bannerInit()");
            final MyActivity myActivity = MyActivity.getActivity();
            if (myActivity != null) {
                Display display = myActivity.getWindowManager().getDefaultDisplay();
                final Point point = new Point();
                display.getSize(point);
                // The sticky size is derived from point.x, the display width reported by getSize.
                final AdSize adSize = AdSize.stickySize( point.x );
                mBannerAdView = new BannerAdView(myActivity);
                mBannerAdView.setAdUnitId(bannerId);
                mBannerAdView.setAdSize(adSize);
                mBannerAdView.setBannerAdEventListener(mBannerAdEventListener);
                mBannerAdView.setBackgroundColor(Color.BLACK);

                // The view is configured on the calling thread, but attaching it to the activity's
                // layout is posted to the UI thread.
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        // Pins the banner to the bottom centre, on top of the activity's existing
                        // content.
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        myActivity.addContentView(mBannerAdView, layoutParams);
                    }
                });
            }
        }
    }

    public void bannerLoad(boolean load){
        if(TRACE_ADS) Log.d(TAG_BANNER, "bannerLoad("+load+")");
        final MyActivity myActivity = MyActivity.getActivity();
        if( myActivity==null ) return;
        if( load ) {
            bannerInit();
            // Skipping while LOADING keeps repeated calls from stacking load requests on the same
            // view.
            if( bannerState!=AdState.LOADING ) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mBannerAdView.loadAd(adRequest);
                bannerState = AdState.LOADING;
            }
        } else {
            // Tear-down runs on the UI thread because it detaches the view from the layout.
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBannerAdView != null) {
                        ((ViewManager) mBannerAdView.getParent()).removeView(mBannerAdView);
                        mBannerAdView.destroy();
                        mBannerAdView = null;
                        // With the state back at NONE, the next bannerLoad(true) creates a fresh
                        // view and requests a new ad.
                        bannerState = AdState.NONE;
                    }
                }
            });
        }
    }

    public void bannerShow(final boolean show){
        if(TRACE_ADS) Log.d(TAG_BANNER, "bannerShow("+show+")");
        // Recorded before any check so that a banner still loading picks up this choice in
        // onAdLoaded.
        bannerVisibility = show;
        if( mBannerAdView != null ) {
            // While the banner is still LOADING or NONE, only the flag is stored and the view is
            // left as it is.
            if (bannerState == AdState.LOADED) {
                final MyActivity myActivity = MyActivity.getActivity();
                if( myActivity==null ) return;
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBannerAdView.setVisibility( bannerVisibility ? View.VISIBLE : View.INVISIBLE );
                        // Raises the banner above its sibling views so game content added later
                        // does not cover it.
                        mBannerAdView.bringToFront();
                    }
                });
            }
        }else if( show ){
            bannerLoad(true);
        }
    }

    private void interstitialInit(){
        if( mInterstitialAd==null ) {
            if(TRACE_ADS)Log.d(TAG_INTERSTITIAL, "interstitialInit()");
            final MyActivity myActivity = MyActivity.getActivity();
            if (myActivity != null) {
                mInterstitialAd = new InterstitialAd(myActivity);
                mInterstitialAd.setAdUnitId(interstitialId);
                mInterstitialAd.setInterstitialAdEventListener(mInterstitialAdEventListener);
                // Creating the ad also starts its first load, so it is usually ready by the time
                // it is first shown.
                interstitialLoad();
            }
        }
    }
    public void interstitialShow(){
        if(TRACE_ADS)Log.d(TAG_INTERSTITIAL, "interstitialShow()");
        final MyActivity myActivity = MyActivity.getActivity();
        if( myActivity==null ) return;
        // A show asked for during a pending load is dropped; the caller must ask again later.
        if( interstitialState == AdState.LOADING ){
            //wait
        }else {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The state is checked again on the UI thread because a listener callback may
                    // change it after the post.
                    if (interstitialState == AdState.LOADED) {
                        mInterstitialAd.show();
                    } else {
                        interstitialLoad();
                    }
                }
            });
        }
    }
    public boolean interstitialCanShow(){
        return interstitialState == AdState.LOADED;
    }

    /**
     * Runs from init, interstitialShow, onAdShown and the retry timer; it sets LOADING whatever
     * the prior state and stamps the start time for the retry spacing.
     */
    public void interstitialLoad(){
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        interstitialState = AdState.LOADING;
        interstitialLastMillis = System.currentTimeMillis();
    }

    /**
     * A zero or negative delay means the pause has already passed since the last load began, so
     * the load starts immediately.
     */
    private void interstitialLoadPause(long millis){
        if( millis<=0 ){
            interstitialLoad();
        }else {
            // Cancelling the earlier timer leaves at most one retry pending, so repeated failures
            // do not pile up loads.
            if( interstitialTimer!=null ){
                try {
                    interstitialTimer.cancel();
                    interstitialTimer = null;
                }catch (Exception e){
                    Log.i(TAG_REWARDED,"interstitialLoadPause() interstitialTimer.cancel() Exception: ",e);
                }
            }
            interstitialTimer = new Timer();
            // The TimerTask runs on the Timer's own background thread and hands the load to the UI
            // thread, where the ad's callbacks also run.
            interstitialTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final MyActivity myActivity = MyActivity.getActivity();
                    if( myActivity==null ) return;
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            interstitialLoad();
                        }
                    });
                }
            }, millis);
            if(TRACE_ADS)Log.d(TAG_INTERSTITIAL, "interstitialLoadPause("+millis+")");
        }
    }

    private void rewardedInit(){
        if( mRewardedAd==null ) {
            if(TRACE_ADS)Log.d(TAG_REWARDED, "rewardedInit()");
            final MyActivity myActivity = MyActivity.getActivity();
            if (myActivity != null) {
                mRewardedAd = new RewardedAd(myActivity);
                mRewardedAd.setAdUnitId(rewardedId);
                mRewardedAd.setRewardedAdEventListener(mRewardedAdEventListener);
                rewardedLoad();
            }
        }
    }

    /**
     * Mirrors interstitialLoad: sets LOADING and records the start time that rewardedLoadPause
     * measures against.
     */
    public void rewardedLoad(){
        if(TRACE_ADS) Log.d(TAG_REWARDED, "rewardedLoad()");
        AdRequest adRequest = new AdRequest.Builder().build();
        mRewardedAd.loadAd(adRequest);
        rewardedState = AdState.LOADING;
        rewardedLastMillis = System.currentTimeMillis();
    }

    /**
     * Same scheduling as interstitialLoadPause, with a fresh Timer replacing any pending one.
     */
    private void rewardedLoadPause(long millis){
        if( millis<=0 ){
            rewardedLoad();
        }else {
            if( rewardedTimer!=null ){
                try {
                    rewardedTimer.cancel();
                    rewardedTimer = null;
                }catch (Exception e){
                    Log.i(TAG_REWARDED,"rewardedLoadPause() rewardedTimer.cancel() Exception: ",e);
                }
            }
            rewardedTimer = new Timer();
            rewardedTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final MyActivity myActivity = MyActivity.getActivity();
                    if( myActivity==null ) return;
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rewardedLoad();
                        }
                    });
                }
            }, millis);
            if(TRACE_ADS)Log.d(TAG_REWARDED, "rewardedLoadPause("+millis+")");
        }
    }

    public boolean rewardedCanShow(){
        return rewardedState == AdState.LOADED;
    }

    /**
     * Behaves like interstitialShow: during LOADING the request is dropped, otherwise the UI
     * thread either shows a loaded ad or starts a new load.
     */
    public void rewardedShow(final int type){
        if(TRACE_ADS)Log.d(TAG_REWARDED, "rewardedShow("+type+")");
        if( rewardedState==AdState.LOADING ){
            //wait
        }else {
            final MyActivity myActivity = MyActivity.getActivity();
            if( myActivity==null ) return;
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rewardedState == AdState.LOADED) {
                        // The type is stored only when an ad is actually shown, not when the call
                        // is dropped or turned into a load.
                        rewardedType = type;
                        mRewardedAd.show();
                    } else {
                        rewardedLoad();
                    }
                }
            });
        }

    }
}
