/*
 * Robolectric tests that drive ManyLeaderboardAdapter and ImageDownloader against a game server on
 * the port given in the game.server property. Before each test the server starts, a red picture is
 * uploaded for p1, Games signs in as p1 and the app is launched; after it the server stops. The
 * seed, upload, post, get and card helpers read and write the server's leaderboard cards directly.
 * Await polls the main looper until an answer or a file appears, so every check sees the state
 * left by the adapter's background work.
 */
package com.galsatix.ratings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galsatix.Await;
import com.galsatix.solitairedeck.MyActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import host.StartApp;
import standin.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManyLeaderboardAdapterTest {
    static final String SERVER = System.getProperty("game.server");
    /**
     * Port is the text after the colon, e.g. localhost:8123 gives 8123.
     */
    static final int PORT = Integer.parseInt(SERVER.substring(SERVER.indexOf(':') + 1));
    /**
     * Uploading here changes what p1's image URL serves, as the ImageDownloader test relies on.
     */
    static final String PICTURE = "/tournament/gamer/picture/p1img/";
    /**
     * Opaque ARGB colours; png fills a whole bitmap with one and pixel reads it back to tell which
     * picture a file holds.
     */
    static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

    GameServer server;
    MyActivity activity;

    @Before
    public void startApp() throws Exception {
        server = GameServer.start(PORT, 3600);
        upload(PICTURE, png(RED));
        // p1's image URL points at the same server, so downloading it fetches the red picture
        // uploaded just before.
        Games.signIn(new Player("p1", "Player One", "http://" + SERVER + "/media/tournaments/p1img.png"));
        activity = StartApp.launch().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    ManyLeaderboardAdapter adapter() throws Exception {
        // Boards 7 and 8; waits until the adapter reports them loaded, so each test starts from
        // loaded boards.
        ManyLeaderboardAdapter adapter = new ManyLeaderboardAdapter(activity,
                new GoogleApiClient.Builder(activity).build(), new int[] {7, 8});
        Await.until("leaderboards loaded", adapter::leaderboardsInited);
        return adapter;
    }

    /**
     * Keeps the last callback as text; await returns it and resets to null, so one listener serves
     * several calls in turn.
     */
    static class Result implements LeaderBoardListener {
        /**
         * volatile because the callback may arrive on another thread than the waiting test.
         */
        volatile String got;

        public void onSeccess() {
            got = "success";
        }

        public void onFailure() {
            got = "failure";
        }

        String await() throws Exception {
            Await.until("leaderboard answer", () -> got != null);
            String answer = got;
            got = null;
            return answer;
        }
    }

    @Test
    public void loadsEachBoardsCardAndCreatesAnUnknownPlayerWith1000() throws Exception {
        seed(7, "other", 1700, 9, 1);
        seed(7, "p1", 1500, 3, 2);

        ManyLeaderboardAdapter adapter = adapter();

        // p1 at 1500 sits behind other at 1700, so place 2.
        assertEquals(2, adapter.getPlace(7));
        assertEquals("{\"google_api\":\"p1\",\"name\":\"Player One\",\"score\":1500,\"win\":3,\"loss\":2,\"place\":2}",
                adapter.getUserJson(7));
        // Board 8 had no card for p1: the adapter reports score 1000, no games and place -1, and
        // the server now holds that card too.
        assertEquals("{\"google_api\":\"p1\",\"name\":\"Player One\",\"score\":1000,\"win\":0,\"loss\":0,\"place\":-1}",
                adapter.getUserJson(8));
        assertCard(8, 1000, 0, 0);
    }

    @Test
    public void reportsGamesAndSendsAResultCachedWhileOfflineWithTheNextLoad() throws Exception {
        seed(7, "p1", 1500, 3, 2);
        ManyLeaderboardAdapter adapter = adapter();
        Result result = new Result();

        // A win sets the given score and adds one win: 1500/3/2 becomes 1520/4/2.
        adapter.updateScoreAsWinner(7, 1520, result);
        assertEquals("success", result.await());
        assertCard(7, 1520, 4, 2);
        adapter.updateScoreAsLoser(7, 1490, result);
        assertEquals("success", result.await());
        assertCard(7, 1490, 4, 3);

        // With the server down both reports fail; the test expects them to be kept and sent later.
        server.stop();
        adapter.updateScoreAsLoser(7, 1470, result);
        assertEquals("failure", result.await());
        adapter.updateScoreAsWinner(7, 1480, result);
        assertEquals("failure", result.await());

        // The restarted server holds nothing, so the card is seeded again.
        server = GameServer.start(PORT, 3600);
        seed(7, "p1", 1490, 4, 3); // what the server held before it went away
        adapter.update(7, result);
        assertEquals("success", result.await());
        // Both offline games are applied on load: one loss and one win on top of 4/3 give 5/4, and
        // the score is the last one reported, 1480.
        assertCard(7, 1480, 5, 4);
        assertEquals(1480, new JSONObject(adapter.getUserJson(7)).getInt("score"));
    }

    @Test
    public void aGameReportedBeforeTheBoardLoadedIsSentWithTheNextLoad() throws Exception {
        server.stop();
        ManyLeaderboardAdapter adapter = new ManyLeaderboardAdapter(activity,
                new GoogleApiClient.Builder(activity).build(), new int[] {7});
        Result reported = new Result();
        adapter.updateScoreAsWinner(7, 1020, reported);
        assertEquals("failure", reported.await());
        Thread.sleep(500); // the board's own first load fails too, and tells the same listener

        server = GameServer.start(PORT, 3600);
        seed(7, "p1", 1000, 0, 0);
        Result loaded = new Result();
        adapter.update(7, loaded);
        assertEquals("success", loaded.await());
        // The win reported offline before any load arrives: 1000/0/0 becomes 1020/1/0.
        assertCard(7, 1020, 1, 0);
    }

    @Test
    public void penaltyCacheIsSentWithTheNextLoadUnlessCleared() throws Exception {
        seed(7, "p1", 1500, 3, 2);
        ManyLeaderboardAdapter adapter = adapter();
        Result result = new Result();

        adapter.setPenaltyCache(7, 1400);
        // Cleared before the load, so nothing is sent and the card stays 1500/3/2.
        adapter.clearPenaltyCache(7);
        adapter.update(7, result);
        assertEquals("success", result.await());
        assertCard(7, 1500, 3, 2);

        adapter.setPenaltyCache(7, 1400);
        adapter.update(7, result);
        assertEquals("success", result.await());
        // The penalty counts as a loss at the given score: 1500/3/2 becomes 1400/3/3.
        assertCard(7, 1400, 3, 3);
    }

    @Test
    public void partialTableGivesTopRowsAndSavesTheirMiniImages() throws Exception {
        seed(7, "a", 1900, 5, 0);
        seed(7, "b", 1800, 4, 1);
        seed(7, "c", 1100, 0, 5);
        upload("/leaders/image/set/leaderboard=7/user=a/", png(GREEN));
        upload("/leaders/image/set/leaderboard=7/user=b/", png(BLUE));
        upload("/leaders/image/set/leaderboard=7/user=c/", png(RED));
        ManyLeaderboardAdapter adapter = adapter();
        Result result = new Result();

        // Asks for the top 2 of 3 rows.
        adapter.getPartialLeaderBoard(7, result, 2);
        assertEquals("success", result.await());

        JSONArray rows = new JSONArray(adapter.getLeaderBoardJson(7));
        assertEquals(2, rows.length());
        assertEquals("a", rows.getJSONObject(0).getString("google_api"));
        assertEquals("b", rows.getJSONObject(1).getString("google_api"));
        // Each listed player's picture is saved as key.png in the files dir; c, outside the top 2,
        // gets none.
        assertEquals(GREEN, pixel(file("a.png")));
        assertEquals(BLUE, pixel(file("b.png")));
        assertFalse(file("c.png").exists());
    }

    @Test
    public void miniImageIsFetchedAgainOnlyAfterAMinute() throws Exception {
        seed(7, "a", 1900, 5, 0);
        seed(7, "b", 1800, 4, 1);
        upload("/leaders/image/set/leaderboard=7/user=a/", png(GREEN));
        upload("/leaders/image/set/leaderboard=7/user=b/", png(BLUE));
        ManyLeaderboardAdapter adapter = adapter();
        Result result = new Result();
        adapter.getPartialLeaderBoard(7, result, 2);
        assertEquals("success", result.await());
        // A single & so both deletes run even if the first fails.
        assertTrue(file("a.png").delete() & file("b.png").delete());
        // Backdates a's cache stamp by 61 seconds, so only a is older than a minute; b keeps its
        // fresh stamp and is not fetched again.
        activity.getSharedPreferences(ImageListDownloader.PREF_CACHE_NAME, Context.MODE_PRIVATE).edit()
                .putLong("a.png", System.currentTimeMillis() - 61000).commit();

        adapter.getPartialLeaderBoard(7, result, 2);
        assertEquals("success", result.await());

        assertTrue(file("a.png").exists());
        assertFalse(file("b.png").exists());
    }

    @Test
    public void downloadsThePlayersImageAndUploadsItForTheTable() throws Exception {
        ManyLeaderboardAdapter adapter = adapter();
        AtomicReference<Boolean> downloaded = new AtomicReference<>();

        // The listener gets the boolean result; the AtomicReference holds it for the waiting loop.
        adapter.downloadImage(downloaded::set);
        Await.until("image downloaded", () -> downloaded.get() != null);

        assertTrue(downloaded.get());
        assertEquals(RED, pixel(file("selfGoogleImg.png")));
        // The image upload follows the download's report, so the test waits until p1's card on
        // board 7 names an image.
        Await.until("image on the server", () -> !card(7, "p1").optString("image").isEmpty());
        Result result = new Result();
        adapter.getPartialLeaderBoard(7, result, 10);
        assertEquals("success", result.await());
        // p1 is within the top 10 of board 7, so its uploaded picture comes back as p1.png.
        assertEquals(RED, pixel(file("p1.png")));
    }

    @Test
    public void imageDownloaderTellsOfAChangeOnlyWhenTheImageDiffersFromTheLastCopy() throws Exception {
        String url = "http://" + SERVER + "/media/tournaments/p1img.png";
        assertEquals("true changed", download(url)); // no copy yet
        // Same pixels as the saved copy, so no change call.
        assertEquals("true same", download(url));
        upload(PICTURE, png(GREEN));
        assertEquals("true changed", download(url));
        assertEquals(GREEN, pixel(file("selfGoogleImg.png")));
        // A URL the server does not hold fails the download: false, and no change is reported.
        assertEquals("false same", download("http://" + SERVER + "/media/tournaments/none.png"));
    }

    // Runs ImageDownloader as ManyLeaderboardAdapter.downloadUserImage builds it.
    String download(String url) throws Exception {
        AtomicReference<Boolean> downloaded = new AtomicReference<>();
        // Starts as same; only the change listener sets changed.
        AtomicReference<String> changed = new AtomicReference<>("same");
        ImageDownloader downloader = new ImageDownloader();
        downloader.setContext(activity);
        downloader.setDownloaderListener(downloaded::set);
        downloader.setImageChangedListener(() -> changed.set("changed"));
        downloader.execute(url);
        Await.until("image downloaded", () -> downloaded.get() != null);
        return downloaded.get() + " " + changed.get();
    }

    // ---- the game server as the test sees it ----

    static void assertCard(int board, int score, int win, int loss) throws Exception {
        JSONObject c = card(board, "p1");
        // Compares one score/win/loss string, so a failure shows all three values at once.
        assertEquals(score + "/" + win + "/" + loss, c.getInt("score") + "/" + c.getInt("win") + "/" + c.getInt("loss"));
    }

    static void seed(int board, String key, int score, int win, int loss) throws Exception {
        // Writes a card straight to the server, using the key as the name too.
        post("/leaders/score/extended/set/", new StringEntity("{\"google_api\":\"" + key + "\",\"name\":\"" + key
                + "\",\"leaderboard\":" + board + ",\"score\":" + score + ",\"win\":" + win + ",\"loss\":" + loss + "}", "UTF-8"));
    }

    static void upload(String path, byte[] png) throws Exception {
        // Sends the PNG as a multipart part named image.
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("image", new ByteArrayBody(png, "image.png"));
        post(path, entity);
    }

    static void post(String path, HttpEntity entity) throws Exception {
        HttpPost post = new HttpPost("http://" + SERVER + path);
        post.setEntity(entity);
        // Every write must answer 201, or the test fails here.
        assertEquals(201, new DefaultHttpClient().execute(post).getStatusLine().getStatusCode());
    }

    static byte[] get(String path) {
        // Turns any read failure into an AssertionError, so card can be used inside Await's lambda
        // without a throws clause.
        try (InputStream in = new URL("http://" + SERVER + path).openStream()) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject card(int board, String key) {
        try {
            return new JSONObject(new String(get("/leaders/score/extended/leaderboard=" + board + "/user=" + key + "/"), "UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    File file(String name) {
        // Files the app saved in its private files dir.
        return new File(activity.getFilesDir(), name);
    }

    static byte[] png(int color) {
        // A 4x4 single-colour bitmap encoded as lossless PNG, so the decoded pixel equals the
        // colour.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static int pixel(File png) {
        // Only pixel (0,0) is read, enough for a single-colour image.
        return BitmapFactory.decodeFile(png.getPath()).getPixel(0, 0);
    }
}
