/*
 * Gives a game one entry point to several ExtendedLeaderBoard instances, one per leaderboard id,
 * all sharing the signed-in Google Play Games player's id and display name. Calls that take a
 * leaderboard id look up the board under the id's decimal string and forward to it. It also
 * fetches the player's hi-res profile image through ImageDownloader and acts as that task's
 * listener. Completion is passed on to the caller's listener, and an image change triggers a
 * multipart upload of the saved file to the server.
 */
package com.galsatix.ratings;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.galsatix.solitairedeck.MyActivity;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ManyLeaderboardAdapter implements ImageDownloadListener, ImageChangedListener {
    public static final String TAG = ManyLeaderboardAdapter.class.getSimpleName();
    private Context mContext;
    private String mGoogleApiKey;
    private String mGoogleName;
    private String mImageHref;
    private String mFirstLeaderboardId;
    ImageDownloadListener mImageListener;
    Map<String, ExtendedLeaderBoard> leaderBoardsDictionary;

    /**
     * Reads the current player three times from the Games API, so the client must be connected.
     * leaderboardIds must be non-empty, because its first id keys image uploads. Each board starts
     * its own load at once, and a repeated id replaces the earlier board in the map.
     */
    public ManyLeaderboardAdapter(Context context, GoogleApiClient mGoogleApiClient, int[] leaderboardIds) {
        mContext = context;
        mGoogleApiKey = Games.Players.getCurrentPlayer(mGoogleApiClient).getPlayerId();
        mGoogleName = Games.Players.getCurrentPlayer(mGoogleApiClient).getDisplayName();
        mImageHref = Games.Players.getCurrentPlayer(mGoogleApiClient).getHiResImageUrl();
        mFirstLeaderboardId = Integer.toString(leaderboardIds[0]);
        leaderBoardsDictionary = new HashMap<String, ExtendedLeaderBoard>();
        for (int id : leaderboardIds) {
            Log.d(TAG, "init leaderboard with id = " + Integer.toString(id));
            ExtendedLeaderBoard leaderBoard = new ExtendedLeaderBoard(mContext, id, mGoogleApiKey, mGoogleName);
            leaderBoardsDictionary.put(Integer.toString(id), leaderBoard);
        }

    }

    /**
     * When the player has no hi-res image URL, nothing happens and no listener is called.
     */
    private void downloadUserImage() {

        if (mImageHref != null) {
            ImageDownloader image = new ImageDownloader();
            image.setContext(mContext);
            image.setDownloaderListener(this);
            image.setImageChangedListener(this);
            image.execute(mImageHref);
        }
    }

    public String getGoogleApiKey() {
        return mGoogleApiKey;
    }

    /**
     * Passed on to the caller's listener only if downloadImage has set one.
     */
    public void onCompleted(boolean res) {
        if (mImageListener != null)
            mImageListener.onCompleted(res);
        if (res) {
            Log.d(TAG, "self image downloaded");
        } else {
            Log.d(TAG, "self image not downloaded");
        }
    }

    /**
     * Called when ImageDownloader reports a changed image, and the new file is uploaded right
     * away.
     */
    public void onChangedImage() {
        Log.d(TAG, "update image invoke and send on server!");
        uploadImage();
    }

    public void downloadImage(ImageDownloadListener listener) {
        mImageListener = listener;
        downloadUserImage();
    }

    /**
     * True only when every board's first load has succeeded. A board whose first load failed keeps
     * this false, because only the constructor's listener sets its flag.
     */
    public boolean leaderboardsInited() {
        for(ExtendedLeaderBoard lb: leaderBoardsDictionary.values()){
            if (!lb.isInited()){
                return false;
            }
        }
        return true;
    }

    public String getGoogleName() {
        return mGoogleName;
    }

    public String getUserName() {
        return mGoogleName;
    }

    /**
     * leaderboardId must be one passed to the constructor; otherwise get returns null and this
     * throws NullPointerException. The same holds for each forwarding method below.
     */
    public int getPlace(int leaderboardId){
        return leaderBoardsDictionary.get(Integer.toString(leaderboardId)).getUserPlace();
    }

    /**
     * Reads the score from MyActivity's tournament rather than from a board, so leaderboardId has
     * no effect on the result.
     */
    public int getUserScore(int leaderboardId) {
        return MyActivity.getActivity().tournament.getUserScore();
    }

    public void update(int leaderboardId, LeaderBoardListener listener) {
        leaderBoardsDictionary.get(Integer.toString(leaderboardId)).update(listener);
    }

    public void updateScoreAsWinner(int leaderboardId, int score, LeaderBoardListener listener) {
        leaderBoardsDictionary.get(Integer.toString(leaderboardId)).updateScoreAsWinner(score, listener);
    }

    public void updateScoreAsLoser(int leaderboardId, int score, LeaderBoardListener listener) {
        leaderBoardsDictionary.get(Integer.toString(leaderboardId)).updateScoreAsLoser(score, listener);
    }


    public void getPartialLeaderBoard(int leaderboardId, LeaderBoardListener listener, int limit) {
        leaderBoardsDictionary.get(Integer.toString(leaderboardId)).getPartialLeaderBoard(listener, limit);

    }

    public String getLeaderBoardJson(int leaderboardId) {
        return leaderBoardsDictionary.get(Integer.toString(leaderboardId)).getLeaderBoardJson();
    }

    public String getUserJson(int leaderboardId) {
        return leaderBoardsDictionary.get(Integer.toString(leaderboardId)).getUserJson();
    }

    public void setPenaltyCache(int leaderboardId, int score) {
        leaderBoardsDictionary.get(Integer.toString(leaderboardId)).setPenaltyCache(score);
    }

    public void clearPenaltyCache(int leaderboardId) {
        leaderBoardsDictionary.get(Integer.toString(leaderboardId)).clearPenaltyCache();
    }

    /**
     * Uploads always target the first leaderboard id given to the constructor.
     */
    public URI getUploadImageURI() {
        return URI.create(ExtendedLeaderBoard.ROOT_URL + "leaders/image/set/" + "leaderboard=" + mFirstLeaderboardId + "/user="+mGoogleApiKey+"/");
    }

    void uploadImage(){
        // Runs on a new Timer thread. Failures and non-201 statuses are only logged, and no
        // listener is called.
        new Timer().schedule(new TimerTask() {
            public void run() {
                Log.d(TAG, "prepare");
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getUploadImageURI());
                Log.d(TAG, "prepare before try");
                // Reads selfGoogleImg.png from app-private storage, and try-with-resources closes
                // the stream once the request finishes.
                try (InputStream inputStream = mContext.openFileInput("selfGoogleImg.png")) {
                    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    reqEntity.addPart("image", new InputStreamBody(inputStream, "image"));
                    httppost.setEntity(reqEntity);
                    HttpResponse response = httpclient.execute(httppost);
                    response.getEntity();
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED ) {
                        Log.d(TAG, "image upload to server status 201");
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }

            }
        }, 0);
    }


}
