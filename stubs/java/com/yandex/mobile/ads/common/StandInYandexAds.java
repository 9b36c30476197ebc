// Stand-in for the Yandex Mobile Ads SDK: written from this project's callers, not the real library.
package com.yandex.mobile.ads.common;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Test control for the Yandex Mobile Ads stand-in. Every load is filled unless its ad unit id is
 * in FAILING_AD_UNIT_IDS; such loads fail with an AdRequestError whose code is failureCode
 * (3, no fill, unless a test changes it). Both are read when loadAd is called, which must be on
 * the main thread. Results are posted to the main looper. REQUESTED_AD_UNIT_IDS records the ad
 * unit id of every load (banner, interstitial and rewarded), in order; tests read and clear it.
 */
public final class StandInYandexAds {
    public static final Set<String> FAILING_AD_UNIT_IDS = Collections.synchronizedSet(new HashSet<String>());

    public static volatile int failureCode = 3;

    public static final List<String> REQUESTED_AD_UNIT_IDS = Collections.synchronizedList(new ArrayList<String>());

    private StandInYandexAds() {
    }

    /**
     * The error a load of adUnitId fails with now, or null when it is filled. A load made off the
     * main thread throws, as ad SDKs refuse it.
     */
    public static AdRequestError loadError(String adUnitId) {
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("Ads must be loaded on the main thread.");
        }
        if (FAILING_AD_UNIT_IDS.contains(adUnitId)) {
            return new AdRequestError(failureCode, "Stand-in load failure for " + adUnitId);
        }
        return null;
    }
}
