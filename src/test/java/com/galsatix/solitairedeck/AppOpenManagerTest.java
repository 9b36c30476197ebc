package com.galsatix.solitairedeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.ads.StandInAdNetwork;

import host.StartApp;
import standin.NativeGame;

/**
 * The app open ad. ProcessLifecycleOwner is started once per JVM and stays bound to the first
 * launched app, so this class holds the only test that launches the app in its JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {
    private static final String LOAD = "load ca-app-pub-0000000000000000/0000000000";
    private static final String SHOW = "show ca-app-pub-0000000000000000/0000000000";

    private ActivityController<MyActivity> controller;

    @Test
    public void loadsAtForegroundAndShowsAtTheNextUnlessBlocked() {
        controller = StartApp.launch();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(LOAD), appOpenCalls());

        toForeground();
        assertEquals(Arrays.asList(LOAD, SHOW, LOAD), appOpenCalls());

        // Another full-screen ad: the game shows the interstitial loaded at launch.
        MyActivity.showSmartInterstitial();
        assertTrue(MyActivity.isFullScreenAdShown);
        toForeground();
        MyActivity.privacy_policy_needed = true;
        toForeground();
        MyActivity.privacy_policy_needed = false;
        MyActivity activity = controller.get();
        activity.getSharedPreferences("tag_manager", 0).edit().putBoolean("app_open_ads_enabled", false).commit();
        toForeground();
        activity.getSharedPreferences("tag_manager", 0).edit().remove("app_open_ads_enabled").commit();
        NativeGame.setTimeToShowAds(false);
        toForeground();
        assertEquals(1, appOpenCalls().stream().filter(SHOW::equals).count());

        NativeGame.setTimeToShowAds(true);
        toForeground();
        List<String> calls = appOpenCalls();
        assertEquals(Arrays.asList(SHOW, LOAD), calls.subList(calls.size() - 2, calls.size()));
        assertEquals(2, calls.stream().filter(SHOW::equals).count());

        // The destroyed activity's manager, which holds the loaded ad, takes no part any more.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        StandInAdNetwork.AD_CALLS.clear();
        controller = StartApp.launch();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(LOAD), appOpenCalls());
    }

    /** The app goes to the background (ON_STOP comes after a delay) and comes back. */
    private void toForeground() {
        controller.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    private static List<String> appOpenCalls() {
        List<String> calls = new ArrayList<>();
        for (String call : new ArrayList<>(StandInAdNetwork.AD_CALLS)) {
            if (call.equals(LOAD) || call.equals(SHOW)) calls.add(call);
        }
        return calls;
    }
}
