/*
 * Keeps the current player's tournament standing in step with a game server over HTTP, keyed by
 * the Google Play Games player id. The constructor reads the cached id, name and image link from
 * shared preferences and refreshes them from the signed-in player; if any value changed, it saves
 * them and posts them to the server. Each public request stores its listener under a random
 * request id, then runs the HTTP call on its own Timer thread. That thread stores the response in
 * a field and reports through onCompleteRequest. Score changes go into a preferences cache keyed
 * by the player id first, are cleared once the server accepts them, and are replayed by the next
 * loadScore when the tournament still matches.
 */
package com.galsatix.tournaments;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.galsatix.ratings.ImageDownloadListener;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Tournament extends ImageDownloader {
    static final String TAG = "Tournament";

    /**
     * When true, loadScore logs response bodies, updateInfo logs the URI and status code, and
     * sendScore logs the JSON payload.
     */
    static final boolean isDebug = true;
    /**
     * The host comes from the "game.server" system property, with a fixed fallback when it is
     * unset; every endpoint URI below appends its path to this base.
     */
    static final String ROOT_URL = "http://" + System.getProperty("game.server", "203.0.113.10");

    private URI updateGamerURI() {
        return URI.create(ROOT_URL+"/tournament/gamer/update/");
    }

    private URI checkRewardURI() {
        return URI.create(ROOT_URL+"/tournament/gamer/reward/");
    }

    private URI getSetScoreURI() {
        return URI.create(ROOT_URL+"/tournament/score/set/");
    }

    /**
     * The query is added only for page numbers above zero, so 0 or a negative number requests the
     * unpaged listing. For example, page 3 gives ".../tournament/current/get/?page=3/".
     */
    private URI getCurrentTournamentURI(int _pageNumber) {
        String url = ROOT_URL+"/tournament/current/get/";
        if (_pageNumber>0) {
            url += "?page=" + _pageNumber + "/";
        }
        return URI.create(url);
    }
    /**
     * loadScore uses this with the player id to fetch this player's entry in the current
     * tournament.
     */
    private URI getCurrentTournamentItemURI(String uuid) {
        String url = ROOT_URL+"/tournament/current/item/"+uuid+"/";
        return URI.create(url);
    }

    private URI getPreviousTournamentURI() { return URI.create(ROOT_URL+"/tournament/previous/get/"); }

    /**
     * loadPreviousTournament uses this form only for ids above zero, and the unnumbered form
     * otherwise.
     */
    private URI getPreviousTournamentURI(int _tournamentID) { return URI.create(ROOT_URL+"/tournament/previous/"+_tournamentID+"/"); }

    /**
     * getTournament uses this when tournamentID is -1, to fetch the listing around the given
     * player.
     */
    private URI getCurrentTournamentNearURI(String uuid) { return URI.create(ROOT_URL+"/tournament/current/get/near/"+uuid+"/"); }

    /**
     * getTournament uses these two with a tournament id in place of a player id: direction 1
     * selects "after", and any other direction selects "before".
     */
    private URI getCurrentTournamentBeforeURI(String _uuid) { return URI.create(ROOT_URL+"/tournament/current/get/before/"+_uuid+"/"); }

    private URI getCurrentTournamentAfterURI(String _uuid) { return URI.create(ROOT_URL+"/tournament/current/get/after/"+_uuid+"/"); }

    static final int defaultScore = 1000;

    /**
     * One preferences file holds both the profile values (uuid, name, mImageHref) and the four
     * pending-score entries built from cacheKey.
     */
    static final String PREF_NAME = "TOURNAMENT_PREF_NAME";

    /**
     * Holds pending callbacks keyed by request id. Timer threads read and remove entries while
     * callers add them, so the map is synchronized; onCompleteRequest removes each entry after it
     * fires.
     */
    Map<Long, TournamentListener> mListeners;

    Context mContext;
    /**
     * Stays null until loadScore gets a 200 response and obtainScore parses it. updateScore
     * reports failure while it is null. getUserScore and setPenaltyCache dereference it directly,
     * so they need a completed load first.
     */
    private Card mUser;
    /**
     * Set only by loadScore, and only after onCompleteRequest has run, so isInited() called inside
     * that first onSuccess still returns false.
     */
    private boolean initialized = false;

    /**
     * Set to the player id at the end of construction; it is the base name of every pending-score
     * preference key.
     */
    private String cacheKey;
    private String mGoogleUUID;
    private String mGoogleName;
    private String mImageHref;

    /**
     * Holds the Base64 image text from the last successful downloadImage and is sent as "image" by
     * updateInfo; it stays null until such a download completes.
     */
    private String mBase64Bitmap;

    /**
     * Holds the raw JSON bodies from the last successful loads; both loadCurrentTournament
     * overloads overwrite mCurrentTournamentJson, so if requests overlap, whichever finishes last
     * wins.
     */
    private String mCurrentTournamentJson;
    private String mPreviousTournamentJson;

    /**
     * Set by a successful rewardRequest and handed out once by getRewardedPlace and
     * getRewardedTournamentID, which reset them to 0.
     */
    private int mWaitedReward;
    private int mWaitedID;
    /**
     * Time of the next reward in seconds since the epoch, computed in rewardRequest as the current
     * time plus the server's "end_in".
     */
    public long mNextRewardTime;

    public Tournament(Context context, GoogleApiClient mGoogleApiClient) {
        initialized = false;
        mContext = context;
        try {
            mBase64Bitmap = null;
            mCurrentTournamentJson = null;
            mPreviousTournamentJson = null;
            mWaitedReward = 0;
            mWaitedID = 0;
            mNextRewardTime = 0;
            // Starts from the cached profile so that it can tell whether the signed-in player's
            // values differ from what was last sent.
            SharedPreferences sharedPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            mGoogleUUID = sharedPref.getString("uuid", "");
            mGoogleName = sharedPref.getString("name", "");
            mImageHref = sharedPref.getString("mImageHref", "");

            String google_uuid = Games.Players.getCurrentPlayer(mGoogleApiClient).getPlayerId();
            String google_name = Games.Players.getCurrentPlayer(mGoogleApiClient).getDisplayName();
            String google_mImageHref= Games.Players.getCurrentPlayer(mGoogleApiClient).getHiResImageUrl();

            // A value counts only when it is non-null and differs from the cache, so a relaunch
            // with the same player writes nothing and posts nothing.
            boolean update = false;
            if (google_uuid != null) {
                if (!google_uuid.equals(mGoogleUUID)) {
                    mGoogleUUID = google_uuid;
                    update = true;
                }
            }
            if (google_name != null) {
                if (!google_name.equals(mGoogleName)) {
                    mGoogleName = google_name;
                    update = true;
                }
            }
            if (google_mImageHref != null) {
                if (!google_mImageHref.equals(mImageHref)) {
                    mImageHref = google_mImageHref;
                    update = true;
                }
            }

            // Preferences are saved before the post is scheduled; updateInfo itself reads the
            // fields, not the preferences.
            if (update) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("uuid", mGoogleUUID);
                editor.putString("name", mGoogleName);
                editor.putString("mImageHref", mImageHref);
                editor.commit();
                updateInfo(); // Send update to server
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Created outside the try, so requests can still be registered even when the profile
        // lookup failed.
        mListeners = Collections.synchronizedMap(new HashMap<>());

        cacheKey = mGoogleUUID;
    }

    public void downloadImage(ImageDownloadListener listener) {
        Log.i(TAG, "downloadImage");
        if (mImageHref != null) {
            Log.i(TAG, "downloadImage:" + mImageHref);
            ImageDownloader imageDownloader = new ImageDownloader();
            imageDownloader.setContext(mContext);
            imageDownloader.setUUID(mGoogleUUID);
            // On a found image, the callback stores the Base64 text and re-posts the profile so
            // the server receives the image. The caller's listener is told only whether the
            // download completed, whether or not an image was found.
            imageDownloader.setDownloaderListener(new Base64ImageDownloadListener() {
                @Override
                public void onCompleted(String image, boolean completed, boolean found) {
                    if (completed && found) {
                        // Send update to server
                        mBase64Bitmap = image;
                        Log.d(TAG, mBase64Bitmap);
                        updateInfo();
                    }
                    listener.onCompleted(completed);
                }
            });
            imageDownloader.execute(mImageHref);
        } else Log.i(TAG, "mImageHref null"+mImageHref);
    }

    public String getGoogleApiKey() {
        return mGoogleUUID;
    }

    /**
     * Requires a prior successful update(listener), because mUser is null until then.
     */
    public int getUserScore() {
        Log.i(TAG, "getUserScore");
        return mUser.score;
    }

    public boolean isInited() {
        return initialized;
    }

    /**
     * Loads this player's current entry; on success mUser is filled and any cached result is
     * replayed.
     */
    public void update(TournamentListener listener) {
        long id = setListener(listener);
        loadScore(id);
    }

    /*
    If result=1 then win.
    If result=0 then lose.
    */
    public void update(int score, int result, TournamentListener listener) {
        // Any other result also passes through. For example, result 2 gives win 2 and loss |2-1| =
        // 1, and result -1 gives win -1 and loss 2.
        int win = result;
        int loss = Math.abs(win-1);
        updateScore(score, win, loss, listener);
    }

    public void updateScoreAsWinner(int score, TournamentListener listener) {
        updateScore(score, 1, 0, listener);
    }

    public void updateScoreAsLoser(int score, TournamentListener listener) {
        updateScore(score, 0, 1, listener);
    }

    /**
     * Replaces the score without changing the win or loss counters.
     */
    public void updateScore(int score, TournamentListener listener) {
        updateScore(score, 0, 0, listener);
    }

    public void getTournament(TournamentListener listener) {
        getTournament(listener, 0, -1);
    }

    public void getTournament(TournamentListener listener, int direction, int tournamentID) {
        long requestId = setListener(listener);

        Log.d(TAG, "Try load tournament"+direction+" "+tournamentID);
        // For example, (listener, 1, 42) requests ".../get/after/42/", (listener, 0, 42) requests
        // ".../get/before/42/", and a tournamentID of -1 ignores direction and centres the listing
        // on this player.
        if (tournamentID==-1)
            loadCurrentTournament(requestId, getCurrentTournamentNearURI(mGoogleUUID));
        else
        if (direction==1)
            loadCurrentTournament(requestId, getCurrentTournamentAfterURI(""+tournamentID));
        else
            loadCurrentTournament(requestId, getCurrentTournamentBeforeURI(""+tournamentID));
    }

    public void getTournament(TournamentListener listener, int pageNumber) {
        long requestId = setListener(listener);

        Log.d(TAG, "Try load tournament page="+pageNumber);
        loadCurrentTournament(requestId, pageNumber);
    }

    /**
     * A tournamentId above zero selects that tournament; zero or a negative value selects the
     * default previous one.
     */
    public void getPreviousTournament(TournamentListener listener, int tournamentId) {
        long requestId = setListener(listener);

        Log.d(TAG, "Try load previous tournament");
        loadPreviousTournament(requestId, tournamentId);
    }

    public void getReward(TournamentListener listener) {
        long requestId = setListener(listener);

        Log.d(TAG, "Try to get reward");
        rewardRequest(requestId);
    }

    /**
     * Read-once: a positive pending place is returned and reset to 0, so a second call returns 0
     * until another getReward succeeds.
     */
    public int getRewardedPlace() {
        if (mWaitedReward>0) {
            int result = mWaitedReward;
            mWaitedReward=0;
            return result;
        } else {
            return 0;
        }
    }

    /**
     * Same read-once rule as getRewardedPlace, applied to the tournament id of the reward.
     */
    public int getRewardedTournamentID() {
        if (mWaitedID>0) {
            int result = mWaitedID;
            mWaitedID=0;
            return result;
        } else {
            return 0;
        }
    }

    public String getCurrentTournamentJson() {
        return mCurrentTournamentJson;
    }

    public String getPreviousTournamentJson() {
        return mPreviousTournamentJson;
    }

    /**
     * Before a successful load mUser is null; the put then throws, and the catch makes this method
     * return null instead of JSON.
     */
    public String getUserJson() {
        JSONObject jResult = new JSONObject();
        try {
            jResult.put("uuid", mGoogleUUID);
            jResult.put("name", mGoogleName);
            jResult.put("score", mUser.score);
            jResult.put("win", mUser.win);
            jResult.put("loss", mUser.loss);
            jResult.put("place", mUser.place);
        } catch (Exception e) {
            return null;
        }
        return jResult.toString();
    }

    private void updateScore(int score, int win, int loss, TournamentListener listener) {
        // The listener is registered first so that even the no-user case reaches it through
        // onCompleteRequest.
        long requestId = setListener(listener);
        if (mUser == null) {
            onCompleteRequest(requestId, false);
            return;
        }

        // The score is replaced while win and loss are added. The cache accumulates these changes,
        // but the request carries only this call's win and loss.
        mUser.score = score;
        mUser.win+=win;
        mUser.loss+=loss;

        setCache(score, win, loss, mUser.tournamentID);
        sendScore(requestId, score, win, loss, mUser.tournamentID);
    }

    long setListener(TournamentListener listener) {
        // Ids are random longs, so they carry no ordering and are only lookup keys into
        // mListeners.
        long requestId = generateRequestId();
        mListeners.put(requestId, listener);
        return requestId;
    }

    void removeListenerById(long requestId) {
        if (mListeners.containsKey(requestId))
            mListeners.remove(requestId);
    }

    TournamentListener getListener(long requestId) {
        TournamentListener listener =null;
        if (mListeners.containsKey(requestId)) {
            listener = mListeners.get(requestId);
        }
        return listener;
    }

    long generateRequestId() {
        Random generator = new Random();
        return generator.nextLong();
    }

    /**
     * Runs on the Timer thread that did the request, so listeners are called off the caller's
     * thread. The entry is removed after the call, so each listener fires at most once, and an id
     * that is no longer present is ignored.
     */
    void onCompleteRequest(long requestId, boolean result) {
        Log.d(TAG, ""+result);
        TournamentListener listener = getListener(requestId);
        if (listener != null) {
            if (result) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
            removeListenerById(requestId);
        }
    }

    /**
     * The GET runs at once on a new Timer thread so the caller does not block. A 200 response with
     * a body is parsed and reported as success; 404 and any other status report failure. Any
     * exception, including a JSON parse error rethrown by obtainScore, also reports failure and
     * leaves initialized unchanged.
     */
    void loadScore(final long requestId) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "Connection to server");
                    HttpClient httpClient = new DefaultHttpClient();
                    Log.d(TAG, ""+getCurrentTournamentItemURI(mGoogleUUID));
                    HttpResponse response = httpClient.execute(new HttpGet(getCurrentTournamentItemURI(mGoogleUUID)));

                    HttpEntity entity = response.getEntity();
                    if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String resultString = EntityUtils.toString(entity);
                        if (isDebug)
                            Log.d(TAG, resultString);
                        // obtainScore may start a replay through sendScore with this same id. The
                        // next line reports success and removes the listener, so that replay's own
                        // result finds no listener and only clears the cache on success.
                        obtainScore(requestId, resultString);
                        onCompleteRequest(requestId, true);
                        initialized = true;
                    } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
                        Log.d(TAG, "User empty");
                        onCompleteRequest(requestId, false);
                    }else {
                        Log.e(TAG, "Error at obtained self rating from server");
                        onCompleteRequest(requestId, false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    onCompleteRequest(requestId, false);
                }
            }
        };
        new Timer().schedule(timerTask, 0);
    }

    /**
     * Posts uuid, name and image with no listener; the status code is only logged, whatever it is,
     * and exceptions are only printed.
     */
    void updateInfo() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (isDebug) {
                        if (mBase64Bitmap!=null)
                        Log.i(TAG, "updateInfo"+mBase64Bitmap.length());
                    }

                    if (isDebug)
                        Log.d(TAG, ""+updateGamerURI());

                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost post = new HttpPost(updateGamerURI());

                    JSONObject jInfo = new JSONObject();
                    jInfo.put("uuid", mGoogleUUID);
                    jInfo.put("name", mGoogleName);
                    jInfo.put("image", mBase64Bitmap);

                    StringEntity se = new StringEntity(jInfo.toString(), "UTF-8");
                    se.setContentType("application/json");
                    post.setEntity(se);

                    HttpResponse response = httpClient.execute(post);

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        if (isDebug)
                            Log.d(TAG, "updateInfo response:" + Integer.toString(response.getStatusLine().getStatusCode()));
                    } else {
                        if (isDebug)
                            Log.d(TAG, "updateInfo response:" + Integer.toString(response.getStatusLine().getStatusCode()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Timer().schedule(timerTask, 0);
    }

    /**
     * Posts the player id. A 200 body must hold integer "reward", "tournament_id" and "end_in"; a
     * missing key throws and reports failure.
     */
    void rewardRequest(final long requestId) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost post = new HttpPost(checkRewardURI());

                    JSONObject jInfo = new JSONObject();
                    jInfo.put("uuid", mGoogleUUID);

                    StringEntity se = new StringEntity(jInfo.toString(), "UTF-8");
                    se.setContentType("application/json");
                    post.setEntity(se);

                    HttpResponse response = httpClient.execute(post);

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        String responseString = EntityUtils.toString(entity);
                        JSONObject jRewards = new JSONObject(responseString);
                        mWaitedReward = jRewards.getInt("reward");
                        mWaitedID = jRewards.getInt("tournament_id");
                        // The time is converted from milliseconds to seconds before "end_in" is
                        // added. For example, 5,000,500 ms gives 5,000 s, and with end_in 60 the
                        // result is 5,060.
                        long curTime = System.currentTimeMillis()/1000;
                        mNextRewardTime = curTime + jRewards.getInt("end_in");
                        Log.d(TAG, "rewards:"+jRewards.toString());
                        Log.i(TAG, "Time until next reward:"+jRewards.getInt("end_in"));
                        onCompleteRequest(requestId, true);
                    } else {
                        Log.d(TAG, Integer.toString(response.getStatusLine().getStatusCode()));
                        onCompleteRequest(requestId, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onCompleteRequest(requestId, false);
                }
            }
        };
        new Timer().schedule(timerTask, 0);
    }

    /**
     * win and loss are changes to add, not totals. On 200 the listener runs first and then the
     * whole pending-score cache is removed. On any other status or an exception, the cache stays
     * so that the next loadScore can replay it.
     */
    private void sendScore(final long requestId, final int score, final int win, final int loss, final int tournament_id) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost post = new HttpPost(getSetScoreURI());

                    JSONObject jInfo = new JSONObject();
                    jInfo.put("uuid", mGoogleUUID);
                    jInfo.put("score", score);
                    jInfo.put("win", win);
                    jInfo.put("loss", loss);
                    jInfo.put("tournament_id", tournament_id);

                    StringEntity se = new StringEntity(jInfo.toString(), "UTF-8");
                    se.setContentType("application/json");
                    post.setEntity(se);

                    if (isDebug)
                        Log.i(TAG, "sendScore:"+jInfo.toString());

                    HttpResponse response = httpClient.execute(post);
                    response.getEntity();

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        onCompleteRequest(requestId, true);
                        clearCache();
                    } else {
                        Log.d(TAG, Integer.toString(response.getStatusLine().getStatusCode()));
                        onCompleteRequest(requestId, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onCompleteRequest(requestId, false);
                }
            }
        };
        new Timer().schedule(timerTask, 0);
    }

    /**
     * Runs a GET on the given endpoint on a Timer thread. Only a 200 response with a body replaces
     * mCurrentTournamentJson; on failure the previous value stays.
     */
    void loadCurrentTournament(final long requestId, final URI urlPath) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "Connection to server");
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(new HttpGet(urlPath));

                    HttpEntity entity = response.getEntity();
                    if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        mCurrentTournamentJson = EntityUtils.toString(entity);
                        onCompleteRequest(requestId, true);
                    } else {
                        Log.e(TAG, "Error at loading:"+response.getStatusLine().getStatusCode());
                        onCompleteRequest(requestId, false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    onCompleteRequest(requestId, false);
                }
            }
        };
        new Timer().schedule(timerTask, 0);
    }

    /**
     * Same flow as the URI overload, with the URI built from the page number.
     */
    void loadCurrentTournament(final long requestId, final int _pageNumber) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "Connection to server");
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(new HttpGet(getCurrentTournamentURI(_pageNumber)));

                    HttpEntity entity = response.getEntity();
                    if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        mCurrentTournamentJson = EntityUtils.toString(entity);
                        Log.i(TAG, mCurrentTournamentJson);
                        onCompleteRequest(requestId, true);
                    } else {
                        Log.e(TAG, "Error at obtained self rating from server");
                        onCompleteRequest(requestId, false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    onCompleteRequest(requestId, false);
                }
            }
        };
        new Timer().schedule(timerTask, 0);
    }

    /**
     * A 204 response counts as success but leaves mPreviousTournamentJson null, so a caller must
     * check for null after onSuccess. Any other non-200 status also clears the field and reports
     * failure.
     */
    void loadPreviousTournament(final long requestId, final int _tournamentID) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "Connection to server");
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response;
                    if (_tournamentID>0)
                        response = httpClient.execute(new HttpGet(getPreviousTournamentURI(_tournamentID)));
                    else
                        response = httpClient.execute(new HttpGet(getPreviousTournamentURI()));

                    HttpEntity entity = response.getEntity();
                    if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        mPreviousTournamentJson = EntityUtils.toString(entity);
                        Log.i(TAG, "previous result:"+mPreviousTournamentJson);
                        onCompleteRequest(requestId, true);
                    } else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                        mPreviousTournamentJson = null;
                        onCompleteRequest(requestId, true);
                    } else{
                        mPreviousTournamentJson = null;
                        Log.e(TAG, "Error at obtained self rating from server");
                        onCompleteRequest(requestId, false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    onCompleteRequest(requestId, false);
                }
            }
        };
        new Timer().schedule(timerTask, 0);
    }

    /**
     * Replaces mUser with the server's card, then reconciles the cache. A cache from a different
     * tournament is discarded. A cache from the same tournament overrides the score, adds its
     * counters, and is re-sent.
     */
    private void obtainScore(final long requestId, String resultString) throws JSONException {
        try {
            Log.d(TAG, resultString);
            mUser = Card.getCardFromJSON(new JSONObject(resultString));

            if (checkCache()) {
                if (mUser.tournamentID!=getCacheTournamentID()) {
                    Log.d(TAG, "Cache from previous tournament");
                    clearCache();
                } else {
                    Log.d(TAG, "Cache is not empty");
                    // For example, if the server reports win 5 and the cache holds win 2 with
                    // score 1200, the local card becomes score 1200 and win 7, and sendScore sends
                    // win 2, not 7.
                    mUser.score = getCache();
                    mUser.win+=getCacheWin();
                    mUser.loss+=getCacheLoss();
                    sendScore(requestId, mUser.score, getCacheWin(), getCacheLoss(), mUser.tournamentID);
                }
            }
            return;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Records a loss with the given score in the cache without contacting the server; it goes out
     * on the next loadScore if the tournament id still matches. Each call adds one more loss, so
     * two calls leave a pending loss of 2.
     */
    public void setPenaltyCache(final int score) {
        Log.d(TAG, "Set score penalty");
        int win = 0;
        int loss = 1;

        setCache(score, win, loss, mUser.tournamentID);
    }

    /**
     * Removes every pending-score entry, including results other than the penalty.
     */
    public void clearPenaltyCache() {
        Log.d(TAG, "Clear penalty cache");
        if(checkCache())
            clearCache();
    }

    /**
     * The score entry is overwritten, while win and loss are read from the committed preferences
     * and increased. For example, a pending win 1 and loss 0 followed by setCache(s, 0, 1, t)
     * leaves win 1 and loss 1.
     */
    void setCache(int score, int win, int loss, int tournament_id) {
        Log.i(TAG, "setCache:"+score+","+win+","+loss+","+tournament_id);
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(cacheKey, score);
        // Results not yet sent add up, so each one goes out with the next load.
        editor.putInt(cacheKey+"_win", getCacheWin()+win);
        editor.putInt(cacheKey+"_loss", getCacheLoss()+loss);
        editor.putInt(cacheKey+"_tournamentID", tournament_id);
        editor.commit();
    }

    boolean checkCache() {
        // Only the score entry is tested, so a win or loss entry left without a score entry is not
        // seen as a pending cache.
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).contains(cacheKey);
    }

    int getCache() {
        // Returns -1 when no score is cached; obtainScore calls this only after checkCache has
        // returned true.
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(cacheKey, -1);
    }

    int getCacheWin() {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(cacheKey+"_win", 0);
    }

    int getCacheLoss() {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(cacheKey+"_loss", 0);
    }

    int getCacheTournamentID() {
        // Returns 0 when unset, so a stored id is needed for obtainScore's tournament match.
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(cacheKey+"_tournamentID", 0);
    }

    /**
     * Removes all four entries that setCache writes, in one commit.
     */
    void clearCache() {
        Log.i(TAG, "clearCache");
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(cacheKey);
        editor.remove(cacheKey+"_win");
        editor.remove(cacheKey+"_loss");
        editor.remove(cacheKey+"_tournamentID");
        editor.commit();
    }
}
