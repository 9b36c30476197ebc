// The start command's host: Robolectric stands in for the Android device. It starts the game server
// and NTP stand-ins, signs a player in, launches MyActivity through create, start and resume with
// the stand-ins, prints the log to stdout, and ends.
package host;

import android.content.Context;

import androidx.startup.InitializationProvider;

import com.android.billingclient.api.StandInStore;
import com.galsatix.solitairedeck.MyActivity;
import com.galsatix.solitairedeck.NetTime;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.GameServer;
import standin.NativeGame;
import standin.NtpServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) throws Exception {
        String server = System.getProperty("game.server");
        GameServer gameServer = GameServer.start(Integer.parseInt(server.substring(server.indexOf(':') + 1)), 3600);
        NtpServer ntpServer = NtpServer.start(123);
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        gameServer.stop();
        ntpServer.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Starts the app as Android does: the manifest's content provider first (Robolectric installs
     * none; it starts ProcessLifecycleOwner), then the launcher activity through create, start and
     * resume.
     */
    public static ActivityController<MyActivity> launch() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.onecmobile.solitaireenchanteddeck.google.androidx-startup");
        return Robolectric.buildActivity(MyActivity.class).setup();
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String server = System.getProperty("game.server");
        Games.signIn(new Player("player1", "Player One", "http://" + server + "/media/tournaments/player1.png"));
        StandInStore.addProduct("{\"productId\":\"com.onecmobile.solitaireenchanteddeck.google.diamonds.1\","
                + "\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"Diamonds\"}");
        RuntimeEnvironment.getApplication().getSharedPreferences("tag_manager", Context.MODE_PRIVATE).edit()
                .putString("yandex_ads", "{\"enabled\":1,\"banner_id\":\"banner\",\"interstitial_id\":\"interstitial\","
                        + "\"rewarded_id\":\"rewarded\"}").commit();

        ActivityController<MyActivity> controller = launch();
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        long time = NetTime.getNetworkTime();
        for (int i = 0; i < 30 && time == 0; i++) {
            Thread.sleep(100);
            time = NetTime.getNetworkTime();
        }
        System.out.println("network time: " + time);
        System.out.print(NativeGame.takeCalls());
        controller.pause().stop().destroy();
    }
}
