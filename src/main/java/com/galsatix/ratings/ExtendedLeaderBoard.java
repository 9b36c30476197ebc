/*
 * Keeps one player's standing on one leaderboard in step with a game server over HTTP.
 * Construction starts a load at once: a GET fetches the player's row, a 404 registers the player
 * with the default score, and any result pending in SharedPreferences is merged in and posted
 * back. Score updates change the in-memory Card, store the result in the cache and POST the
 * absolute totals, and the cache is cleared only when the server answers 201. Every request runs
 * on its own Timer thread and reports through the single mListener field, which each public
 * request method replaces, so callbacks go to the listener set most recently.
 */
package com.galsatix.ratings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedLeaderBoard {
    static final String TAG = "LeaderBoard";
    /**
     * The host comes from the game.server system property when it is set, and requests are plain
     * HTTP to paths under this root.
     */
    static final String ROOT_URL = "http://" + System.getProperty("game.server", "203.0.113.10") + "/";
    /**
     * The score given to a player the server does not know, that is, when the load gets a 404.
     */
    final static int defaultScore = 1000;
    final static boolean isDebug = true;
    static final String PREF_NAME = "EXTENDED_LEADERBOARD_PREF_NAME";
    /**
     * This is null until a load returns 200 or 404, so getUserScore and getUserPlace need a
     * finished load.
     */
    private Card mUser;
    /**
     * Raw JSON of the last partial leaderboard, kept exactly as received.
     */
    private String mLeaders;
    Context mContext;
    LeaderBoardListener mListener;
    private int mLeaderBoardId;
    private String mGoogleName;
    private String mGoogleApiKey;
    /**
     * Set only by the constructor's own listener, after the first load succeeds.
     */
    private boolean initialized;
    /**
     * SharedPreferences key for the pending score. For example, player key abc and board 7 give
     * abc-7, with abc-7_win and abc-7_loss holding the pending counts.
     */
    private String cacheKey;

    public ExtendedLeaderBoard(Context context, int leaderBoardId, String apiKey, String googleName) {
        this.mContext = context;
        this.mLeaderBoardId = leaderBoardId;
        this.mGoogleApiKey = apiKey;
        this.mGoogleName = googleName;
        this.mLeaders = null;
        this.initialized = false;
        this.cacheKey = this.mGoogleApiKey + "-" + Integer.toString(mLeaderBoardId);
        // The first load reports here only while mListener still points to this listener, and
        // initialized becomes true on its success.
        update(new LeaderBoardListener() {
            @Override
            public void onSeccess() {
                Log.d(TAG, "Init leaderboard id=" + Integer.toString(mLeaderBoardId) + " ok!");
                initialized = true;
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "Init leaderboard id=" + Integer.toString(mLeaderBoardId) + " error!");

            }
        });
    }

    private URI getScoreURI(){
        // Example: board 7 and player abc give ROOT_URL followed by
        // leaders/score/extended/leaderboard=7/user=abc/.
        return URI.create(ROOT_URL + "leaders/score/extended/" + "leaderboard=" + mLeaderBoardId + "/user=" + mGoogleApiKey + "/");
    }

    private URI getPartialURI(int limit){
        // limit becomes the last path segment, so ten rows on board 7 request
        // leaders/partial/leaderboard=7/10/.
        return URI.create(ROOT_URL + "leaders/partial/" + "leaderboard=" + mLeaderBoardId + "/" + Integer.toString(limit) + "/");
    }

    private URI getSetScoreURI(){
        return URI.create(ROOT_URL + "leaders/score/extended/set/");
    }

    private URI getUpdateImageURI(){
        return URI.create(ROOT_URL + "leaders/image/set/"+"leaderboard="+mLeaderBoardId+"//" + "user=" + mGoogleApiKey + "/");
    }

    public int getUserScore() {
        return mUser.score;
    }

    public boolean isInited() {
        return initialized;
    }

    /**
     * Re-fetches the player's row, and the listener also receives the result of any send that the
     * load triggers.
     */
    public void update(LeaderBoardListener listener) {
        mListener = listener;
        loadScore();
    }

    public void updateScoreAsWinner(int score, LeaderBoardListener listener) {
        Log.i(TAG, "updateScoreAsWinner");
        updateScore(score, 1, 0, listener);
    }

    public void updateScoreAsLoser(int score, LeaderBoardListener listener) {
        Log.i(TAG, "updateScoreAsLoser");
        updateScore(score, 0, 1, listener);
    }

    /**
     * Sets a new absolute score without changing the win or loss counts.
     */
    public void updateScore(int score, LeaderBoardListener listener) {
        Log.i(TAG, "updateScore");
        updateScore(score, 0, 0, listener);
    }


    /**
     * The result comes later: success once the listed images are fetched, and failure on an HTTP
     * or parse error.
     */
    public void getPartialLeaderBoard(LeaderBoardListener listener,int limit) {
        mListener = listener;
        Log.d(TAG, "Try load partial LeaderBoard " + Integer.toString(limit));
        loadPartial(limit);

    }

    public String getLeaderBoardJson() {
        return mLeaders;
    }

    public int getUserPlace() {
        return mUser.place;
    }

    /**
     * The key and name come from the constructor arguments and the rest from mUser, and the image
     * is left out. If mUser is still null, the NullPointerException is caught and null is
     * returned.
     */
    public String getUserJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("google_api", mGoogleApiKey);
            json.put("name", mGoogleName);
            json.put("score", mUser.score);
            json.put("win", mUser.win);
            json.put("loss", mUser.loss);
            json.put("place", mUser.place);
        } catch (Exception e) {
            return null;
        }

        return json.toString();
    }

    /**
     * score replaces the stored score, while win and loss are increments of 0 or 1 added to the
     * totals.
     */
    private void updateScore(int score, int win, int loss, LeaderBoardListener listener) {
        mListener = listener;
        if (mUser == null) {
            // Not loaded yet: the result waits in the cache and goes out with the next load.
            setCache(score, win, loss);
            mListener.onFailure();
            return;
        }
        // Example: with 3 wins, a win at 1200 gives score 1200 and win 4. The cache gains one win,
        // and the POST carries win 4.
        mUser.score = score;
        mUser.win += win;
        mUser.loss += loss;
        // The cache is written before sending so the result survives a failed POST, and sendScore
        // clears it on 201.
        setCache(score, win, loss);
        sendScore(score, mUser.win, mUser.loss);
    }

    /**
     * Stores penalty as the pending score plus one loss without contacting the server. The next
     * load posts it unless clearPenaltyCache runs first.
     */
    public void setPenaltyCache(int penalty) {
        Log.d(TAG, "Set score penalty");
        setCache(penalty, 0, 1);
    }

    public void clearPenaltyCache() {
        Log.d(TAG, "Clear penalty cache");
        // Removes all three cache keys, so unsent win and loss counts are dropped along with the
        // penalty.
        if (checkCache()) {
            clearCache();
        }
    }

    void loadScore () {
        // Each call gets a fresh Timer thread, and delay 0 runs the task at once off the caller's
        // thread, so listener callbacks arrive on that background thread.
        new Timer().schedule(new TimerTask() {
            public void run() {
                try {
                    Log.e(TAG, "Connection to server");
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(getScoreURI());
                    HttpResponse response = httpclient.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    // Only a 200 with a body is parsed, and a 404 means the server has no row for
                    // this player yet.
                    if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        obtainScore(EntityUtils.toString(entity));
                    } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                        // Registration goes through sendScore, so the listener hears the POST's
                        // outcome.
                        setNewUser();
                    } else {
                        Log.e(TAG, "Error at obtained self rating from server status = " + Integer.toString(response.getStatusLine().getStatusCode()));
                        mListener.onFailure();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mListener.onFailure();
                }

            }
        }, 0);
    }

    void loadPartial (final int limit) {
        new Timer().schedule(new TimerTask() {
            public void run() {
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(getPartialURI(limit));
                    httpGet.setHeader("Content-Type", "application/json;charset=utf-8");
                    HttpResponse response = httpclient.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // handlePartialLeaderBoard does not report success itself; the image
                        // downloader does that when it finishes.
                        handlePartialLeaderBoard(EntityUtils.toString(entity));
                    }else {
                        Log.d(TAG, "Sorry, Leaderboard unavailable");
                        mListener.onFailure();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    mListener.onFailure();
                }

            }
        }, 0);
    }

    /**
     * win and loss here are totals, not increments.
     */
    private void sendScore(final int score, final int win, final int loss) {
        new Timer().schedule(new TimerTask() {
            public void run() {

                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(getSetScoreURI());
                    JSONObject json = new JSONObject();
                    json.put("google_api", mGoogleApiKey);
                    json.put("name", mGoogleName);
                    json.put("leaderboard", mLeaderBoardId);
                    json.put("score", score);
                    json.put("win", win);
                    json.put("loss", loss);

                    StringEntity se = new StringEntity(json.toString(), "UTF-8");
                    se.setContentType("application/json");
                    httpPost.setEntity(se);

                    HttpResponse response = httpClient.execute(httpPost);
                    response.getEntity();
                    // Only 201 counts as stored. Any other status or an exception keeps the cache
                    // for the next load to retry.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                        setSendScoreStatus(true);
                        clearCache();
                    } else {
                        Log.d(TAG, Integer.toString(response.getStatusLine().getStatusCode()));
                        setSendScoreStatus(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setSendScoreStatus(false);
                }
            }
        }, 0);
    }

    private void obtainScore(String body) {
        try {
            Log.d(TAG, body);
            JSONObject reader = new JSONObject(body);
            // A missing required key such as image throws JSONException, which is reported as
            // failure.
            mUser = Card.getCardFromJSON(reader);
            if (checkCache()) {
                Log.d(TAG, "Cache is not empty");
                // Cached values take priority over the server row: the score is replaced and the
                // counts are added. For example, 5 wins on the server plus 2 cached sends 7.
                mUser.score = getCache();
                mUser.win += getCacheWin();
                mUser.loss += getCacheLoss();
                sendScore(getCache(), mUser.win, mUser.loss);
            } else {
                // With nothing pending, the load alone counts as success.
                mListener.onSeccess();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mListener.onFailure();
        }
    }

    private void setNewUser() {
        Log.d(TAG, "Creating new user with default score....");
        // The POST runs on another thread while mUser is set here, and its outcome reaches the
        // listener through setSendScoreStatus.
        sendScore(defaultScore, 0, 0);
        mUser = Card.newUser(mGoogleApiKey, mGoogleName, defaultScore);
        mUser.win = 0;
        mUser.loss = 0;
    }


    private void setSendScoreStatus(boolean status) {
        if (status) {
            Log.d(TAG, "send score seccess");
            mListener.onSeccess();
        } else {
            Log.d(TAG, "send score error");
            mListener.onFailure();
        }
    }

      private void handlePartialLeaderBoard(String json) {
        // Stored before parsing, so getLeaderBoardJson returns the raw text even when parsing
        // fails.
        mLeaders = json;
        Log.d(TAG, json);
        ArrayList<String> mHrefImages = new ArrayList<String>();
        try {
            JSONArray arr = new JSONArray(json);
            int i = 0;
            while (i < arr.length()) {
                Card c = Card.getCardFromJSON(arr.getJSONObject(i));
                // Only image paths containing mini/ are queued for download.
                if(c.img.contains("mini/")){
                    mHrefImages.add(c.img);
                }
                ++i;
            }
            ImageListDownloader task = new ImageListDownloader();
            task.setContext(mContext);
            task.setListener(mListener);
            Log.d(TAG, mHrefImages.toString());
            task.setList(mHrefImages);
            // The task calls the listener's onSeccess when it finishes, so success for the partial
            // load comes from there.
            task.execute("");
        } catch (JSONException e) {
            e.printStackTrace();
            mListener.onFailure();
        }
    }

    /**
     * Passes a load outcome on to whichever listener is current.
     */
    public void partialLeaderBoardLoaded (boolean status) {
        if (status) {
            mListener.onSeccess();
            Log.d(TAG, "LEADERBOARD LOADED");
        } else {
            mListener.onFailure();
            Log.d(TAG, "LEADERBOARD LOADED ERROR ");
        }
    }

    void setCache(int score, int win, int loss) {
        Log.i(TAG, "setCache:" + Integer.toString(score) + "," + Integer.toString(win) + "," + Integer.toString(loss));
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The score overwrites the old one, while win and loss add to what is already pending.
        editor.putInt(cacheKey, score);
        // Results not yet sent add up, so each one goes out with the next load.
        editor.putInt(cacheKey + "_win", getCacheWin() + win);
        editor.putInt(cacheKey + "_loss", getCacheLoss() + loss);
        editor.commit();
    }

    boolean checkCache() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The score key alone marks a pending result; the win and loss keys are not checked.
        return prefs.contains(cacheKey);
    }

    int getCache() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns -1 when nothing is pending.
        return prefs.getInt(cacheKey, -1);
    }

    int getCacheWin() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(cacheKey + "_win", 0);
    }

    int getCacheLoss() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(cacheKey + "_loss", 0);
    }

    void clearCache() {
        Log.i(TAG, "clearCache");
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(cacheKey);
        editor.remove(cacheKey + "_win");
        editor.remove(cacheKey + "_loss");
        editor.commit();
    }

    private long generateRequestID(){
        return UUID.randomUUID().getLeastSignificantBits();
    }
}
