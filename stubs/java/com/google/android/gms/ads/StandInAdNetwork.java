// Stand-in for the Google Mobile Ads SDK: written from this project's callers, not the real library.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Test control for the Google Mobile Ads stand-in. Every load is filled unless its ad unit id is
 * in FAILING_AD_UNIT_IDS; such loads fail with NO_FILL (3). Results are posted to the main looper.
 * AD_CALLS records, in order, "load <ad unit id>" for every load and "show <ad unit id>" for every
 * show of a loaded ad (interstitial, rewarded video and app open ads); tests read and clear it.
 */
public final class StandInAdNetwork {
    public static final int NO_FILL = 3;

    /** Ad unit ids whose loads fail. Tests add and clear ids; it is read when loadAd is called. */
    public static final Set<String> FAILING_AD_UNIT_IDS = Collections.synchronizedSet(new HashSet<String>());

    public static final List<String> AD_CALLS = Collections.synchronizedList(new ArrayList<String>());

    private StandInAdNetwork() {
    }

    public static boolean loadFails(String adUnitId) {
        return FAILING_AD_UNIT_IDS.contains(adUnitId);
    }
}
