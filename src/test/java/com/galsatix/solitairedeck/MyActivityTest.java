/*
 * Launches the game with player p1 signed in and checks what start-up sets going in the
 * background. It waits until the native side is told that prices loaded and both ads report
 * loaded, then checks that the tournament and multiplayer helpers carry the signed-in player's id
 * and name.
 */
package com.galsatix.solitairedeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galsatix.Await;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.StartApp;
import standin.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    @Test
    public void launchSetsUpBillingAdsAndTheSignedInPlayersParts() throws Exception {
        Games.signIn(new Player("p1", "Ann", null));
        MyActivity activity = StartApp.launch().get();

        StringBuilder calls = new StringBuilder();
        // Each poll appends what takeCalls returns to one builder, so the price call is still
        // found when it came back in an earlier poll than the one that checks.
        Await.until("prices loaded", () -> calls.append(NativeGame.takeCalls()).indexOf("cppPricesLoaded()") >= 0);
        Await.until("both AdMob ads loaded", () -> activity.rewarded_video_loaded && MyActivity.smart_interstitial_loaded);
        assertNotNull(activity.multiplayerHelper);
        assertEquals("p1", activity.tournament.getGoogleApiKey());
        assertEquals("Ann", activity.multiplayerHelper.getUsername());
    }
}
