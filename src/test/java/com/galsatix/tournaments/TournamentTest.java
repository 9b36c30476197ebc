/*
 * Drives the game's Tournament client against a game server that each test starts on the port
 * taken from the game.server property, and checks the results through that server's own HTTP
 * endpoints. A test signs a player in with Games.signIn, launches MyActivity and waits until its
 * tournament exists. Requests go through call, which turns the TournamentListener callbacks into
 * true or false once Await sees an answer. Server state is written by post, setScore and upload
 * and read by card and picture. Tests that need a finished tournament start the server with a
 * period of 2 and wait for the tournament id to change, and tearDown closes the activity and the
 * server after each test.
 */
package com.galsatix.tournaments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.galsatix.Await;
import com.galsatix.solitairedeck.MyActivity;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.StartApp;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class TournamentTest {
    /**
     * A host:port value, read once for the whole class, so the property must be set for the tests
     * to load.
     */
    private static final String SERVER = System.getProperty("game.server");
    /**
     * Everything after the first colon, so a value of host:8000 gives port 8000.
     */
    private static final int PORT = Integer.parseInt(SERVER.substring(SERVER.indexOf(':') + 1));
    /**
     * Passed to GameServer.start by tests whose tournament should keep going. Tests that wait for
     * a tournament to end pass 2 instead.
     */
    private static final long LONG_PERIOD = 3600;
    /**
     * The base URL where the server keeps gamer pictures; a player's uploaded image appears here
     * as its uuid plus .png.
     */
    private static final String PICTURES = "http://" + SERVER + "/media/tournaments/";

    private GameServer server;
    private ActivityController<MyActivity> app;

    @After
    public void tearDown() {
        // Both are closed after every test, so the next test can launch the game again and start a
        // server on the same port.
        if (app != null) app.pause().stop().destroy();
        if (server != null) server.stop();
    }

    // ---- 1. sign-in registers the player ----

    @Test
    public void signInRegistersThePlayer() throws Exception {
        server = GameServer.start(PORT, LONG_PERIOD);
        launch("Ann", PICTURES + "p1.png");
        // The player counts as registered once the server has a current card for p1.
        Await.until("registration", () -> card("p1") != null);
        assertEquals("Ann", card("p1").getString("name"));
    }

    @Test
    public void signInSendsThePlayerOnlyWhenNewOrChanged() throws Exception {
        server = GameServer.start(PORT, LONG_PERIOD);
        launch("Ann", PICTURES + "p1.png");
        Await.until("registration", () -> card("p1") != null);

        // Relaunching with a new name must send an update, which the server's card shows.
        launch("Ann B", PICTURES + "p1.png"); // name changed
        Await.until("new name", () -> "Ann B".equals(card("p1").optString("name")));

        // The name is changed behind the game's back. If the relaunch with the same name and image
        // sent the player again, the card would read Ann B instead of Renamed.
        post("/tournament/gamer/update/", "{\"uuid\":\"p1\",\"name\":\"Renamed\"}");
        Tournament unchanged = launch("Ann B", PICTURES + "p1.png");
        assertTrue(call(unchanged::getTournament));
        // p1 is the only gamer, so the first row of the current table is its row.
        assertEquals("Renamed", new JSONArray(unchanged.getCurrentTournamentJson()).getJSONObject(0).getString("name"));

        // Only the image URL changes, and that alone sends an update, which puts the name back
        // from Renamed to Ann B.
        launch("Ann B", PICTURES + "p1b.png"); // image changed
        Await.until("update", () -> "Ann B".equals(card("p1").optString("name")));
    }

    // ---- 2. the player's standing ----

    @Test
    public void updateLoadsThePlayersCard() throws Exception {
        server = GameServer.start(PORT, LONG_PERIOD);
        Tournament tournament = launchRegistered();
        setScore("p1", 1200, 3, 1);
        post("/tournament/gamer/update/", "{\"uuid\":\"g1\",\"name\":\"Bob\"}");
        // Bob's 1500 outranks Ann's 1200, so Ann's place is expected to be 2.
        setScore("g1", 1500, 0, 0);

        assertTrue(call(tournament::update));
        assertTrue(tournament.isInited());
        assertEquals(1200, tournament.getUserScore());
        JSONObject user = new JSONObject(tournament.getUserJson());
        assertEquals("p1", user.getString("uuid"));
        assertEquals(3, user.getInt("win"));
        assertEquals(1, user.getInt("loss"));
        assertEquals(2, user.getInt("place"));

        Games.signIn(null); // no player to look up: the last signed-in one goes on
        Tournament signedOut = new Tournament(MyActivity.getActivity(), null);
        assertTrue(call(signedOut::update));
        // The new Tournament still loads p1's card with its score of 1200.
        assertEquals(1200, signedOut.getUserScore());
    }

    @Test
    public void requestsFailWhileTheServerCannotBeReached() throws Exception {
        // No server is running, so each request must end in onFailure instead of waiting forever.
        // call would otherwise block in Await.
        Tournament tournament = launch("Ann", PICTURES + "p1.png"); // no server runs
        assertFalse(call(tournament::update));
        // This fails even before any request, since no card was loaded yet.
        assertFalse(call(l -> tournament.updateScoreAsWinner(1100, l))); // no card loaded
        assertFalse(call(tournament::getTournament));
        assertFalse(call(l -> tournament.getTournament(l, 1)));
        assertFalse(call(l -> tournament.getPreviousTournament(l, 0)));
        assertFalse(call(tournament::getReward));
        AtomicReference<Boolean> downloaded = new AtomicReference<>();
        tournament.downloadImage(downloaded::set);
        Await.until("image download", () -> downloaded.get() != null);
        // downloadImage reports through its own callback, with false when the picture cannot be
        // fetched.
        assertFalse(downloaded.get());

        server = GameServer.start(PORT, LONG_PERIOD); // up, but the player was never registered
        // The server answers but has no card for p1, so the load still fails.
        assertFalse(call(tournament::update));
    }

    // ---- 3. reporting a game ----

    @Test
    public void reportingAGameSendsScoreAndCounts() throws Exception {
        server = GameServer.start(PORT, LONG_PERIOD);
        Tournament tournament = launchRegistered();
        // The card must be loaded first, because score reports need it.
        assertTrue(call(tournament::update));

        assertTrue(call(l -> tournament.updateScoreAsWinner(1100, l)));
        // Ann starts at 1000. Each check reads the card the server now holds: a win sets the score
        // and adds one win.
        assertCard(1100, 1, 0);
        assertTrue(call(l -> tournament.updateScoreAsLoser(1050, l)));
        // A loss sets the score and adds one loss.
        assertCard(1050, 1, 1);
        assertTrue(call(l -> tournament.update(1080, 1, l)));
        // update with 1 is counted as a win and with 0 as a loss, giving 2 wins after this call
        // and 2 losses after the next.
        assertCard(1080, 2, 1);
        assertTrue(call(l -> tournament.update(1010, 0, l)));
        assertCard(1010, 2, 2);
        assertTrue(call(l -> tournament.updateScore(1020, l)));
        // updateScore changes only the score and leaves 2 wins and 2 losses.
        assertCard(1020, 2, 2);
    }

    @Test
    public void resultUnsentWhileTheServerIsDownIsSentOnTheNextLoad() throws Exception {
        server = GameServer.start(PORT, LONG_PERIOD);
        Tournament tournament = launchRegistered();
        assertTrue(call(tournament::update));
        server.stop();
        // Set to null so tearDown does not stop the server a second time.
        server = null;

        assertFalse(call(l -> tournament.updateScoreAsWinner(1300, l)));
        assertFalse(call(l -> tournament.updateScoreAsLoser(1250, l)));

        server = GameServer.start(PORT, LONG_PERIOD); // back, in the same (first) tournament
        // The new server has forgotten Ann, so she is registered again before loading.
        post("/tournament/gamer/update/", "{\"uuid\":\"p1\",\"name\":\"Ann\"}");
        assertTrue(call(tournament::update));
        assertEquals(1250, tournament.getUserScore());
        Await.until("cached results sent", () -> card("p1").optInt("score") == 1250);
        // Both results reported while the server was down arrive: the last score, 1250, one win
        // and one loss.
        assertCard(1250, 1, 1);
    }

    @Test
    public void penaltyCacheIsSentOnTheNextLoadUnlessCleared() throws Exception {
        server = GameServer.start(PORT, LONG_PERIOD);
        Tournament tournament = launchRegistered();
        assertTrue(call(tournament::update));

        tournament.setPenaltyCache(800);
        // Cleared straight away, so nothing is sent and the score stays at the 1000 a new card
        // starts with.
        tournament.clearPenaltyCache();
        assertTrue(call(tournament::update));
        assertEquals(1000, tournament.getUserScore());

        tournament.setPenaltyCache(900);
        assertTrue(call(tournament::update));
        assertEquals(900, tournament.getUserScore());
        Await.until("penalty sent", () -> card("p1").optInt("score") == 900);
        // A penalty that is sent lands as the score plus one loss, with no win.
        assertCard(900, 0, 1);
    }

    @Test
    public void cachedResultOfAnotherTournamentIsDropped() throws Exception {
        // With a period of 2 the first tournament ends while the test waits.
        server = GameServer.start(PORT, 2);
        Tournament tournament = launchRegistered();
        assertTrue(call(tournament::update));
        int first = card("p1").getInt("tournament_id");
        // The penalty is cached against the first tournament's id.
        tournament.setPenaltyCache(900);

        Await.until("the next tournament", () -> card("p1").optInt("tournament_id") != first);
        assertTrue(call(tournament::update));
        assertEquals(1000, tournament.getUserScore());
        // In the next tournament the cached penalty is not sent: the score stays 1000 and there
        // are no losses.
        assertEquals(0, new JSONObject(tournament.getUserJson()).getInt("loss"));
    }

    // ---- 4. tables ----

    @Test
    public void tablesHoldTheServersRowsInOrderOfScore() throws Exception {
        server = GameServer.start(PORT, LONG_PERIOD);
        Tournament tournament = launchRegistered(); // p1 keeps 1000: 8th of 12
        // Gamers g01 to g11 get 1005 + (7 − i) × 10, so g01 has 1065, g07 has 1005, g08 has 995
        // and g11 has 965. Ann's 1000 falls between g07 and g08, making her 8th of 12.
        for (int i = 1; i <= 11; i++) {
            String uuid = String.format("g%02d", i);
            post("/tournament/gamer/update/", "{\"uuid\":\"" + uuid + "\",\"name\":\"" + uuid + "\"}");
            setScore(uuid, 1005 + (7 - i) * 10, 0, 0);
        }

        assertTrue(call(tournament::getTournament));
        // Without a page, ten rows come back, from 3rd to 12th place, with Ann's row in her place.
        assertEquals("g03,g04,g05,g06,g07,p1,g08,g09,g10,g11", uuids(tournament.getCurrentTournamentJson()));
        assertTrue(call(l -> tournament.getTournament(l, 1, 8)));
        assertEquals("g08,g09,g10,g11", uuids(tournament.getCurrentTournamentJson()));
        assertTrue(call(l -> tournament.getTournament(l, 0, 8)));
        assertEquals("g01,g02,g03,g04,g05,g06,g07", uuids(tournament.getCurrentTournamentJson()));
        assertTrue(call(l -> tournament.getTournament(l, 2)));
        assertEquals("g10,g11", uuids(tournament.getCurrentTournamentJson()));
    }

    // ---- 5. the previous tournament ----

    @Test
    public void previousTournamentHoldsItsRowsOrNullWhenThereIsNone() throws Exception {
        // The game starts before the server is up, so registration does not happen on launch.
        // finishTournamentWithBobFirstAndAnnSecond posts both gamers itself.
        Tournament tournament = launch("Ann", PICTURES + "p1.png");
        server = GameServer.start(PORT, 2);
        finishTournamentWithBobFirstAndAnnSecond();

        assertTrue(call(l -> tournament.getPreviousTournament(l, 0)));
        assertEquals("g1,p1", uuids(tournament.getPreviousTournamentJson()));
        assertTrue(call(l -> tournament.getPreviousTournament(l, 1)));
        assertEquals("g1,p1", uuids(tournament.getPreviousTournamentJson()));
        // Success with nothing to show: the JSON of the previous tournament is null.
        assertTrue(call(l -> tournament.getPreviousTournament(l, 99))); // none: 204
        assertNull(tournament.getPreviousTournamentJson());
    }

    // ---- 6. rewards ----

    @Test
    public void rewardGivesThePlaceInTheFinishedTournamentOnce() throws Exception {
        Tournament tournament = launch("Ann", PICTURES + "p1.png");
        server = GameServer.start(PORT, 2);
        finishTournamentWithBobFirstAndAnnSecond();

        long before = System.currentTimeMillis() / 1000;
        assertTrue(call(tournament::getReward));
        // Ann was 2nd in tournament 1.
        assertEquals(2, tournament.getRewardedPlace());
        assertEquals(1, tournament.getRewardedTournamentID());
        // The reward is handed out once: reading it again gives 0 for both.
        assertEquals(0, tournament.getRewardedPlace());
        assertEquals(0, tournament.getRewardedTournamentID());
        assertTrue(tournament.mNextRewardTime >= before);
        // The next reward time is in unix seconds, set during the call, with 2 s allowed for it.
        assertTrue(tournament.mNextRewardTime <= System.currentTimeMillis() / 1000 + 2);
    }

    // ---- 7. the player's own image ----

    @Test
    public void downloadImageSavesSendsAndUploadsThePlayersImage() throws Exception {
        server = GameServer.start(PORT, LONG_PERIOD);
        // A 20×20 all-red picture under the name pic becomes the signed-in player's image,
        // pic.png.
        upload("pic", Color.RED);
        launch("Ann", PICTURES + "pic.png");
        Await.until("registration", () -> card("p1") != null);

        assertTrue(downloadImage());
        assertEquals(Color.RED, BitmapFactory.decodeFile(
                MyActivity.getActivity().getFileStreamPath("selfGoogleImg.png").getPath()).getPixel(10, 10));
        // It is also uploaded to the server under the player's uuid, as p1.png.
        assertEquals(Color.RED, picture("p1.png").getPixel(10, 10));
        Await.until("image sent with the update", () -> server.gamerImage("p1") != null);
        byte[] sent = Base64.decode(server.gamerImage("p1"), Base64.DEFAULT);
        int pixel = BitmapFactory.decodeByteArray(sent, 0, sent.length).getPixel(10, 10);
        // The copy sent in the gamer update is a Base64 image. Its pixel is checked as strongly
        // red rather than exactly Color.RED.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
    }

    @Test
    public void imageIsUploadedOnlyWhenNewOrChanged() throws Exception {
        server = GameServer.start(PORT, LONG_PERIOD);
        upload("pic", Color.RED);
        launch("Ann", PICTURES + "pic.png");
        assertTrue(downloadImage());

        server.stop();
        // The restarted server no longer has p1.png, so any new upload would show up there.
        server = GameServer.start(PORT, LONG_PERIOD); // forgets the uploaded p1.png
        upload("pic", Color.RED);
        assertTrue(downloadImage()); // same image
        // The same image again is not uploaded, so the server still has no p1.png.
        assertNull(picture("p1.png"));

        upload("pic", Color.BLUE);
        // A different image is uploaded again.
        assertTrue(downloadImage()); // changed image
        assertEquals(Color.BLUE, picture("p1.png").getPixel(10, 10));
    }

    // ---- 8. other players' images ----

    @Test
    public void userImageDownloaderSavesAnotherPlayersImage() throws Exception {
        server = GameServer.start(PORT, LONG_PERIOD);
        upload("g1", Color.GREEN);
        launch("Ann", PICTURES + "p1.png");
        MyActivity activity = MyActivity.getActivity();

        // The listener gets whether the image was found and the id it was asked for, joined as
        // "found id".
        assertEquals("true g1", downloadUserImage(activity, "g1"));
        assertEquals(Color.GREEN, BitmapFactory.decodeFile(activity.getFileStreamPath("userImage_g1.png").getPath()).getPixel(10, 10));
        assertEquals("false nobody", downloadUserImage(activity, "nobody"));
        // An id without a picture saves no file.
        assertFalse(activity.getFileStreamPath("userImage_nobody.png").exists());
    }

    // ---- helpers ----

    private Tournament launch(String name, String imageUrl) throws InterruptedException {
        // Any earlier game is closed first, so each relaunch signs in and starts afresh.
        if (app != null) app.pause().stop().destroy();
        Games.signIn(new Player("p1", name, imageUrl));
        app = StartApp.launch();
        // Waits until the activity exists and has built its Tournament, which happens once sign-in
        // is handled.
        Await.until("sign-in", () -> MyActivity.getActivity() != null && MyActivity.getActivity().tournament != null);
        return MyActivity.getActivity().tournament;
    }

    private Tournament launchRegistered() throws InterruptedException {
        Tournament tournament = launch("Ann", PICTURES + "p1.png");
        // Returns only once the server holds p1's card, so later requests find a registered
        // player.
        Await.until("registration", () -> card("p1") != null);
        return tournament;
    }

    /** Gamers Ann (p1, 1000) and Bob (g1, 1500) play the first tournament; waits until it is over. */
    private void finishTournamentWithBobFirstAndAnnSecond() throws InterruptedException {
        post("/tournament/gamer/update/", "{\"uuid\":\"p1\",\"name\":\"Ann\"}");
        post("/tournament/gamer/update/", "{\"uuid\":\"g1\",\"name\":\"Bob\"}");
        // Bob gets 1500 and a win in tournament 1. Ann is posted with no score and keeps 1000.
        setScore("g1", 1500, 1, 0);
        // Waits until Ann's card belongs to a later tournament, which means the first has ended.
        Await.until("the first tournament's end", () -> card("p1").optInt("tournament_id") > 1);
    }

    /** Runs a request of the tournament and returns true for onSuccess, false for onFailure. */
    private static boolean call(Consumer<TournamentListener> request) throws InterruptedException {
        // Stays null until one of the callbacks runs. Await polls it, so the callback may come on
        // another thread.
        AtomicReference<Boolean> result = new AtomicReference<>();
        request.accept(new TournamentListener() {
            @Override
            public void onSuccess() {
                result.set(true);
            }

            @Override
            public void onFailure() {
                result.set(false);
            }
        });
        // A request that never calls back fails here through Await rather than returning.
        Await.until("the tournament's answer", () -> result.get() != null);
        return result.get();
    }

    private static boolean downloadImage() throws InterruptedException {
        // Null until downloadImage's callback reports true or false.
        AtomicReference<Boolean> result = new AtomicReference<>();
        MyActivity.getActivity().tournament.downloadImage(result::set);
        Await.until("image download", () -> result.get() != null);
        return result.get();
    }

    private static String downloadUserImage(MyActivity activity, String id) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        UserImageDownloader downloader = new UserImageDownloader();
        downloader.setContext(activity);
        // Found and id are joined into one string, e.g. "true g1", so one value carries both.
        downloader.setUserImageDownloadListener((found, userId) -> result.set(found + " " + userId));
        // execute runs the download off the calling thread, and the listener reports back later.
        downloader.execute(id);
        Await.until("user image download", () -> result.get() != null);
        return result.get();
    }

    private static void assertCard(int score, int win, int loss) {
        JSONObject card = card("p1");
        // optInt reads a missing field as 0, which the tests use for counts that were never set.
        assertEquals(score, card.optInt("score"));
        assertEquals(win, card.optInt("win"));
        assertEquals(loss, card.optInt("loss"));
    }

    private static String uuids(String json) throws JSONException {
        JSONArray rows = new JSONArray(json);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            // Joins the rows' uuids with commas, e.g. "g1,p1".
            sb.append(i > 0 ? "," : "").append(rows.getJSONObject(i).getString("uuid"));
        }
        return sb.toString();
    }

    // The game server as the test sees it.

    /** The player's card in the current tournament, or null when the server does not know him. */
    private static JSONObject card(String uuid) {
        // Asks the server for the player's card in the current tournament.
        HttpResponse response = http(new HttpGet("http://" + SERVER + "/tournament/current/item/" + uuid + "/"));
        try {
            // Any status other than 200 counts as unknown and gives null.
            return response.getStatusLine().getStatusCode() == 200
                    ? new JSONObject(EntityUtils.toString(response.getEntity())) : null;
        } catch (IOException | JSONException e) {
            // A body that cannot be read or parsed fails the test.
            throw new AssertionError(e);
        }
    }

    private static Bitmap picture(String name) throws IOException {
        HttpResponse response = http(new HttpGet(PICTURES + name));
        // Null when the server has no picture under that name.
        if (response.getStatusLine().getStatusCode() != 200) return null;
        byte[] bytes = EntityUtils.toByteArray(response.getEntity());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static void setScore(String uuid, int score, int win, int loss) {
        // Always writes into tournament 1.
        post("/tournament/score/set/", "{\"uuid\":\"" + uuid + "\",\"score\":" + score + ",\"win\":" + win
                + ",\"loss\":" + loss + ",\"tournament_id\":1}");
    }

    private static void post(String path, String json) {
        HttpPost post = new HttpPost("http://" + SERVER + path);
        post.setEntity(new StringEntity(json, "UTF-8"));
        // The server must answer 200, or the test stops here.
        assertEquals(200, http(post).getStatusLine().getStatusCode());
    }

    private static void upload(String uuid, int color) {
        // A 20×20 bitmap filled with one colour, so any pixel, such as (10, 10), shows it.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        MultipartEntity entity = new MultipartEntity();
        // Sent as the multipart part "image"; the server must answer 201 Created.
        entity.addPart("image", new ByteArrayBody(png.toByteArray(), "image.png"));
        HttpPost post = new HttpPost("http://" + SERVER + "/tournament/gamer/picture/" + uuid + "/");
        post.setEntity(entity);
        assertEquals(201, http(post).getStatusLine().getStatusCode());
    }

    private static HttpResponse http(HttpUriRequest request) {
        try {
            // A new client for each request, with nothing kept between calls.
            HttpResponse response = new DefaultHttpClient().execute(request);
            if (response.getEntity() != null) {
                // The whole body is read now and put back as a ByteArrayEntity, so callers can
                // read it with EntityUtils even after the connection is done.
                byte[] body = EntityUtils.toByteArray(response.getEntity());
                response.setEntity(new ByteArrayEntity(body));
            }
            return response;
        } catch (IOException e) {
            // I/O errors are rethrown unchecked, so the helpers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
