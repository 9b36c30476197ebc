/*
 * Drives the launched app's AdMob rewarded video and smart interstitial, and its Yandex banner,
 * interstitial and rewarded ads, through StandInAdNetwork and StandInYandexAds, whose static
 * failure sets and call logs each test fills and reads. Ad unit ids are a prefix plus a tier
 * digit, and the recorded load and show calls are filtered by prefix and compared in order. The
 * game's side is read through NativeGame.takeCalls and gathered by game(). Loads finish
 * asynchronously, so every wait goes through Await.until, and resetSharedState must run first
 * because the static state outlives each test.
 */
package com.galsatix.solitairedeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.galsatix.Await;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.StandInAdNetwork;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.StandInYandexAds;

import host.StartApp;
import standin.NativeGame;

/** The AdMob rewarded video and interstitial, and the Yandex ads, from the launched app. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Prefix of the rewarded video units; tests append tier 3, 2 or 1, and RV + 3 is the unit
     * loaded at launch.
     */
    private static final String RV = "YOUR_REWARDED_VIDEO_AD_UNIT_ID_S";
    /**
     * Prefix of the smart interstitial units, with the same tier suffixes as RV.
     */
    private static final String IS = "YOUR_INTERSTITIAL_AD_UNIT_ID_S";
    /**
     * Setting that turns the Yandex ads on with one unit id per format; these ids are what
     * yandexRequests records.
     */
    private static final String YANDEX_ON =
            "{\"enabled\":1,\"banner_id\":\"banner\",\"interstitial_id\":\"interstitial\",\"rewarded_id\":\"rewarded\"}";

    /**
     * game() appends each takeCalls result here, so earlier calls stay searchable after later
     * takes.
     */
    private final StringBuilder game = new StringBuilder();

    /**
     * Without this, unit ids marked as failing by one test would make the next test's loads fail.
     */
    @Before
    public void resetSharedState() {
        // The tests of this class share one JVM: stand-ins, the native game and MyActivity's statics.
        StandInAdNetwork.FAILING_AD_UNIT_IDS.clear();
        StandInAdNetwork.AD_CALLS.clear();
        StandInYandexAds.FAILING_AD_UNIT_IDS.clear();
        StandInYandexAds.REQUESTED_AD_UNIT_IDS.clear();
        // Code 3 is the default failure; the retry test below treats it as no fill and switches to
        // 2.
        StandInYandexAds.failureCode = 3;
        MyActivity.smart_interstitial_loaded = false; // also loads the native game, for takeCalls
        // Discards calls made before this test so game() starts from this test's calls only.
        NativeGame.takeCalls();
    }

    /**
     * S3 loads at launch, then every tier fails after the show: the reload walks 3, 2, 1 and
     * retries 1, no sooner than CALL_TIMEOUT after the show.
     */
    @Test
    public void rewardedVideoRewardsTheGameAndFallsBackFromS3ToS1() throws Exception {
        // Shortened so the waits fit in the test; the timing check below measures against this
        // value.
        Ads3RewardedVideo.CALL_TIMEOUT = 1000;
        MyActivity activity = StartApp.launch().get();
        Await.until("S3 loaded", () -> activity.rewarded_video_loaded);

        // Added only after S3 has loaded, so the show itself works and only the reloads fail.
        StandInAdNetwork.FAILING_AD_UNIT_IDS.addAll(Arrays.asList(RV + 3, RV + 2, RV + 1));
        long shown = System.currentTimeMillis();
        MyActivity.showRewardedVideo();
        // A second load of S1 shows the last tier is tried again rather than the chain stopping.
        Await.until("S1 retried", () -> Collections.frequency(adCalls(RV), "load " + RV + 1) == 2);
        assertTrue(System.currentTimeMillis() - shown >= Ads3RewardedVideo.CALL_TIMEOUT);
        assertEquals(Arrays.asList("load " + RV + 3, "show " + RV + 3, "load " + RV + 3, "load " + RV + 2,
                "load " + RV + 1, "load " + RV + 1), adCalls(RV));
        assertFalse(activity.rewarded_video_loaded);
        // The reward still reaches the game although every later load failed.
        assertTrue(game().contains("cppRewardedVideoVerified()\n"));
        // The 'rewarded_ads' count in the 'save' preferences goes from 0 to 1 for this one view.
        assertEquals(1, activity.getSharedPreferences("save", 0).getInt("rewarded_ads", 0));

        StandInAdNetwork.FAILING_AD_UNIT_IDS.clear();
        // With failures cleared, a later S1 attempt loads and the flag turns true again.
        Await.until("S1 loaded", () -> activity.rewarded_video_loaded);
    }

    /**
     * After the show S3 and S2 fail, and S1 loads on a different InterstitialAd object from the
     * one loaded at launch.
     */
    @Test
    public void smartInterstitialMovesOnAfterThePauseOnANewAdObject() throws Exception {
        Ads3SmartInterstitial.CALL_TIMEOUT = 1000;
        MyActivity activity = StartApp.launch().get();
        Await.until("S3 loaded", () -> MyActivity.smart_interstitial_loaded);
        // Kept to compare against the object the chain ends on.
        InterstitialAd first = activity.getSmartInterstitial();

        StandInAdNetwork.FAILING_AD_UNIT_IDS.addAll(Arrays.asList(IS + 3, IS + 2));
        long shown = System.currentTimeMillis();
        MyActivity.showSmartInterstitial();
        Await.until("S2 requested", () -> adCalls(IS).contains("load " + IS + 2));
        // The flag stays false while the reload chain is still running.
        assertFalse(MyActivity.smart_interstitial_loaded);
        Await.until("S1 loaded", () -> MyActivity.smart_interstitial_loaded);
        // S3 again on closing, then S2 and S1, each at least CALL_TIMEOUT after the previous began.
        assertTrue(System.currentTimeMillis() - shown >= 2 * Ads3SmartInterstitial.CALL_TIMEOUT);
        assertEquals(Arrays.asList("load " + IS + 3, "show " + IS + 3, "load " + IS + 3, "load " + IS + 2,
                "load " + IS + 1), adCalls(IS));
        assertNotSame(first, activity.getSmartInterstitial());
        assertEquals(IS + 1, activity.getSmartInterstitial().getAdUnitId());

        // A first request on an object that holds another unit loads S3 on a new one.
        StandInAdNetwork.FAILING_AD_UNIT_IDS.clear();
        // Reset so the wait below can only be satisfied by the new request.
        MyActivity.smart_interstitial_loaded = false;
        new Ads3SmartInterstitial().callRequest(activity);
        Await.until("S3 loaded on a new object", () -> MyActivity.smart_interstitial_loaded);
        assertEquals(IS + 3, activity.getSmartInterstitial().getAdUnitId());
    }

    @Test
    public void yandexAdsLoadShowTheBannerAndRewardTheGame() throws Exception {
        setYandexAds(YANDEX_ON);
        MyActivity activity = StartApp.launch().get();
        YandexAdsHelper yandex = activity.yandexAds;
        Await.until("interstitial loaded", () -> game().contains("cppInterstitialAdLoaded(1)"));
        Await.until("rewarded loaded", yandex::rewardedCanShow);

        yandex.bannerShow(true);
        Await.until("banner height sent", () -> game().contains("nativeSetBannerHeight("));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner is taken as the last child added to the activity's content view.
        BannerAdView banner = (BannerAdView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(game().contains("nativeSetBannerHeight(" + banner.getAdSize().getHeight() + ")"));
        yandex.bannerShow(false);
        // Runs pending main-looper work so the hide has taken effect before visibility is read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        yandex.bannerLoad(false);
        ShadowLooper.idleMainLooper();
        // bannerLoad(false) detaches the banner from the content view.
        assertNull(banner.getParent());

        yandex.interstitialShow();
        // Splitting with limit -1 yields three pieces once the marker appears twice: the launch
        // load and the load after the show.
        Await.until("next interstitial loaded", () -> game().split("cppInterstitialAdLoaded\\(1\\)", -1).length == 3);
        assertTrue(game().contains("cppInterstitialAdShown(1)"));
        yandex.rewardedShow(1);
        Await.until("reward given", () -> game().contains("cppRewardedVideoVerified(1)"));
        Await.until("next rewarded loaded", yandex::rewardedCanShow);
        // The two launch loads, the banner, then one reload per format after each show.
        assertEquals(Arrays.asList("interstitial", "rewarded", "banner", "interstitial", "rewarded"), yandexRequests());
    }

    @Test
    public void yandexAdsStayOffWhenTheSettingIsEmptyOrDisabled() {
        ActivityController<MyActivity> controller = StartApp.launch();
        // The first activity is destroyed before the relaunch that reads the disabled setting.
        controller.pause().stop().destroy();
        setYandexAds(YANDEX_ON.replace("\"enabled\":1", "\"enabled\":0"));
        StartApp.launch();
        ShadowLooper.idleMainLooper();
        // Neither the launch without the setting nor the relaunch with enabled 0 requested any
        // unit.
        assertEquals(Collections.emptyList(), yandexRequests());
    }

    /**
     * Code-3 failures are not retried; code-2 failures are retried after a pause, so both formats
     * load at least 4 s after their shows.
     */
    @Test
    public void yandexLoadsFailingWithOtherThanNoFillAreRetriedAfterThePause() throws Exception {
        setYandexAds(YANDEX_ON);
        // Both launch loads fail, with the default code 3.
        StandInYandexAds.FAILING_AD_UNIT_IDS.addAll(Arrays.asList("interstitial", "rewarded"));
        MyActivity activity = StartApp.launch().get();
        ShadowLooper.idleMainLooper();

        // Both launch loads failed with code 3 (no fill) and are not retried. With nothing loaded,
        // interstitialShow and rewardedShow load instead, and those loads fail with code 2.
        StandInYandexAds.failureCode = 2;
        long start = System.currentTimeMillis();
        activity.yandexAds.interstitialShow();
        activity.yandexAds.rewardedShow(1);
        // Cleared after the show-triggered loads have failed, so only the retries after the pause
        // succeed.
        StandInYandexAds.FAILING_AD_UNIT_IDS.clear();
        Await.until("interstitial retried", () -> game().contains("cppInterstitialAdLoaded(1)"));
        Await.until("rewarded retried", activity.yandexAds::rewardedCanShow);
        // The pauses are YandexAdsHelper's *_LOAD_ATTEMPT_PAUSE_MILLIS.
        assertTrue(System.currentTimeMillis() - start >= 4000);
        // Two failed launch loads, then two failed loads from the shows.
        assertEquals(Arrays.asList("interstitial", "rewarded", "interstitial", "rewarded"), yandexRequests().subList(0, 4));
        // Six in all: the four above plus one retry per format.
        assertEquals(6, yandexRequests().size());
    }

    /**
     * Written with commit so the setting is stored before the app is launched.
     */
    private static void setYandexAds(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("tag_manager", 0).edit()
                .putString("yandex_ads", json).commit();
    }

    /** The game's calls so far in this test. */
    private String game() {
        game.append(NativeGame.takeCalls());
        return game.toString();
    }

    /**
     * Keeps the recorded ad calls holding the prefix, in call order; a copy is iterated so the
     * loop never runs over a list that changes while read.
     */
    private static List<String> adCalls(String unitPrefix) {
        List<String> calls = new ArrayList<>();
        for (String call : new ArrayList<>(StandInAdNetwork.AD_CALLS)) {
            if (call.contains(unitPrefix)) calls.add(call);
        }
        return calls;
    }

    /**
     * A copy of the Yandex unit ids requested so far, in request order.
     */
    private static List<String> yandexRequests() {
        return new ArrayList<>(StandInYandexAds.REQUESTED_AD_UNIT_IDS);
    }
}
