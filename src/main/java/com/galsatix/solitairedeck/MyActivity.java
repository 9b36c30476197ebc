/*
 * Hosts a game written in native code: the static block loads the library, onCreate publishes the
 * instance in mainActivity and sets up analytics, billing, ads and a Play Games client, and
 * onDestroy clears it again. The game calls the static methods, and several of them look up
 * mainActivity and return early or a default when it is null; Java hands data back through the
 * native methods. Once the client connects, onConnected builds the tournament and multiplayer
 * helpers. startQuickGame, the room callbacks and sendMultiplayerMessage then run a real-time room
 * whose incoming bytes go to MultiplayerHelper and whose start reaches the game through
 * beginMPGame.
 */
package com.galsatix.solitairedeck;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.galsatix.tournaments.Tournament;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.onecmobile.solitaireenchanteddeck.google.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's activity. The game itself is native code; it calls the static methods here, and
 * everything handed to it goes through the native methods.
 */
public class MyActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, RoomUpdateListener,
        RoomStatusUpdateListener, RealTimeMessageReceivedListener {
    public static final String TAG = "MyActivity";
    /**
     * Key handed to the Flurry builder in onCreate.
     */
    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    static {
        // The host may not load libraries by name, so a setting can give the library's path.
        String lib = System.getProperty("game.native.lib");
        // System.load needs a full path; otherwise the library named game is looked up on the
        // library path.
        if (lib != null) System.load(lib);
        else System.loadLibrary("game");
    }

    /**
     * Set in onCreate and cleared in onDestroy; static entry points reach the activity only
     * through it, so calls outside that window see null.
     */
    public static MyActivity mainActivity;

    public static boolean smart_interstitial_loaded = false;
    public static boolean smart_interstitial_Shown = false;
    public static boolean privacy_policy_needed = false;
    /**
     * Set just before an ad's show call and cleared in onResume, so it is true while a full-screen
     * ad covers the activity.
     */
    public static boolean isFullScreenAdShown = false;

    /**
     * Written by startQuickGame with the league requested most recently.
     */
    public static int lastLeague;
    /**
     * Read only by beginMPGame, which passes these to the game as they stand: null or zero if
     * never set.
     */
    public static String opponentName;
    public static int opponentScore;
    public static String opponentHref;

    public boolean rewarded_video_loaded = false;
    /**
     * Null until onConnected creates it.
     */
    public Tournament tournament;
    /**
     * Id of the current room, set in onRoomConnected and cleared on disconnect or leave; null
     * makes sendMultiplayerMessage and leaveRoom do nothing.
     */
    public String mRoomId;
    /**
     * Null until onConnected; startQuickGame checks it before use.
     */
    public MultiplayerHelper multiplayerHelper;
    public final YandexAdsHelper yandexAds = new YandexAdsHelper();

    private GoogleApiClient mGoogleApiClient;
    /**
     * The participant that is not this player; with two participants it is the other one, and with
     * more, the last other id in the list is kept.
     */
    private String mOpponentParticipantId;
    private RewardedVideoAd rewardedVideo;
    private InterstitialAd smartInterstitial;
    private final Ads3RewardedVideo ads3RewardedVideo = new Ads3RewardedVideo();
    private final Ads3SmartInterstitial ads3SmartInterstitial = new Ads3SmartInterstitial();
    private AppOpenManager appOpenManager;

    public static MyActivity getActivity() {
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first, so the static entry points can reach the activity from here on.
        mainActivity = this;
        Log.i(TAG, "onCreate");

        new FlurryAgent.Builder().withLogEnabled(true).build(this, FLURRY_API_KEY);

        new BillingHelper().init(this);

        // These two ad objects are the ones the show methods use; the ReCreate methods replace
        // them.
        rewardedVideo = MobileAds.getRewardedVideoAdInstance(this);
        smartInterstitial = new InterstitialAd(this);
        ads3RewardedVideo.callRequest(this);
        ads3SmartInterstitial.callRequest(this);
        // init's boolean only chooses the log text.
        Log.i(TAG, "Yandex ads " + (yandexAds.init() ? "enabled" : "disabled"));
        appOpenManager = new AppOpenManager(getApplication());

        // The activity is its own connection callback, so onConnected runs once the client
        // connects.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).build();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A full-screen ad covers the activity, so it is over once the activity resumes.
        isFullScreenAdShown = false;
        BillingHelper.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        BillingHelper.dispose();
        appOpenManager.stop();
        mGoogleApiClient.disconnect();
        // Cleared before super.onDestroy, so static methods that check for an activity return
        // early from now on.
        mainActivity = null;
        super.onDestroy();
    }

    // Play Games sign-in --------------------------------------------------------------------------

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "signed in");
        // Both helpers take the connected client, so they are built only here and stay null before
        // it.
        tournament = new Tournament(this, mGoogleApiClient);
        multiplayerHelper = new MultiplayerHelper(this, mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects the same client straight away; the next onConnected builds fresh helpers,
        // replacing the old ones.
        mGoogleApiClient.connect();
    }

    // Analytics -----------------------------------------------------------------------------------

    public static void logEventParam(String event, String param1, String param2) {
        // Flurry gets the two values under the fixed keys param1 and param2; null values go into
        // the map as they are.
        Map<String, String> params = new HashMap<>();
        params.put("param1", param1);
        params.put("param2", param2);
        FlurryAgent.logEvent(event, params);
    }

    public static void javaLogEventParam0(String event, String param1, String param2, int value) {
        // Same keys as logEventParam plus value, the int as decimal text, e.g. 42 becomes "42".
        Map<String, String> params = new HashMap<>();
        params.put("param1", param1);
        params.put("param2", param2);
        params.put("value", Integer.toString(value));
        FlurryAgent.logEvent(event, params);
    }

    public static void logPaidEvent(AdValue adValue, String adType) {
        // Flattens ad revenue into strings: value_micros is the amount in millionths of the
        // currency, so 0.0123 USD arrives as 12300 with currency USD, and precision is the SDK's
        // int constant as text.
        Map<String, String> params = new HashMap<>();
        params.put("type", adType);
        params.put("value_micros", Long.toString(adValue.getValueMicros()));
        params.put("currency", adValue.getCurrencyCode());
        params.put("precision", Integer.toString(adValue.getPrecisionType()));
        FlurryAgent.logEvent("PaidEvent", params);
    }

    // Remote config: the device's copy lives in the "tag_manager" preferences ----------------------

    public static String tagManager_getString(String key) {
        // Returns an empty string both when no activity exists and when the key is absent.
        MyActivity activity = getActivity();
        if (activity == null) return "";
        return activity.getSharedPreferences("tag_manager", Context.MODE_PRIVATE).getString(key, "");
    }

    public static boolean tagManager_getBoolean(String key, boolean defaultValue) {
        // defaultValue covers both a missing activity and a missing key; a key stored as another
        // type makes getBoolean throw.
        MyActivity activity = getActivity();
        if (activity == null) return defaultValue;
        return activity.getSharedPreferences("tag_manager", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    // Ads -----------------------------------------------------------------------------------------

    public RewardedVideoAd getRewardedVideo() {
        return rewardedVideo;
    }

    public RewardedVideoAd ReCreateRewardedVideo() {
        // Replaces the stored instance, so later getRewardedVideo and showRewardedVideo calls use
        // the new one.
        rewardedVideo = MobileAds.getRewardedVideoAdInstance(this);
        return rewardedVideo;
    }

    public InterstitialAd getSmartInterstitial() {
        return smartInterstitial;
    }

    public InterstitialAd ReCreateSmartInterstitialAd() {
        // Replaces the stored instance, so later getSmartInterstitial and showSmartInterstitial
        // calls use the new one.
        smartInterstitial = new InterstitialAd(this);
        return smartInterstitial;
    }

    public AdRequest getAdRequest() {
        // A new request with default options on each call.
        return new AdRequest.Builder().build();
    }

    /** The game shows a loaded rewarded video; its reward and close reach Ads3RewardedVideo. */
    public static void showRewardedVideo() {
        final MyActivity activity = getActivity();
        if (activity == null) return;
        // The activity is captured now and the ad is touched only on the UI thread, whatever
        // thread the game calls from.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing or not yet loaded ad is skipped silently; the flag is set only when
                // show is reached.
                if (activity.rewardedVideo != null && activity.rewardedVideo.isLoaded()) {
                    isFullScreenAdShown = true;
                    activity.rewardedVideo.show();
                }
            }
        });
    }

    /** The game shows a loaded interstitial; its close reaches Ads3SmartInterstitial. */
    public static void showSmartInterstitial() {
        final MyActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // As for the rewarded video: nothing happens unless the ad is loaded.
                if (activity.smartInterstitial != null && activity.smartInterstitial.isLoaded()) {
                    isFullScreenAdShown = true;
                    activity.smartInterstitial.show();
                }
            }
        });
    }

    public static void sendBannerHeight(int height) {
        // Forwards the height unchanged, whether or not an activity exists.
        nativeSetBannerHeight(height);
    }

    // Notifications -------------------------------------------------------------------------------

    public static void setNotifyAlarm(int seconds, int id, String message) {
        // Delegates with the notify icon; the activity is passed as it stands, null included.
        NotifyAlarmManager.setNotifyAlarm(getActivity(), seconds, R.drawable.notify, 0, id, message);
    }

    public static void setNotifyAlarmSequence(String sequence, int id, String message) {
        // The sequence string is handed over untouched; its format is read by NotifyAlarmManager.
        NotifyAlarmManager.setNotifyAlarmSequence(getActivity(), sequence, R.drawable.notify, 0, id, message);
    }

    public static void cancelNotifyAlarm(int id) {
        NotifyAlarmManager.cancelNotifyAlarm(getActivity(), id);
    }

    public static void cancelAllNotifications() {
        NotifyAlarmManager.cancelAllNotifications(getActivity());
    }

    // Multiplayer ---------------------------------------------------------------------------------

    /** The game asks for a quick game of a league. */
    public static void startQuickGame(int league) {
        // Returns without a room before Play Games has connected, since multiplayerHelper is
        // created only in onConnected.
        MyActivity activity = getActivity();
        if (activity == null || activity.multiplayerHelper == null) return;
        // Recorded before the room is requested, so lastLeague holds the league even if creation
        // fails.
        lastLeague = league;
        activity.multiplayerHelper.setVariantGame(league);
        // The league doubles as the room variant, so only players asking for the same league are
        // matched; this activity receives the messages and status updates.
        Games.RealTimeMultiplayer.create(activity.mGoogleApiClient, RoomConfig.builder(activity)
                .setMessageReceivedListener(activity).setRoomStatusUpdateListener(activity).setVariant(league).build());
    }

    @Override
    public void onRoomConnected(int statusCode, Room room) {
        // Any non-zero status ignores the room and leaves mRoomId as it was.
        if (statusCode != 0) return;
        mRoomId = room.getRoomId();
        // The room lists participant ids rather than player ids, so this player's participant id
        // is looked up from its player id.
        String myId = room.getParticipantId(Games.Players.getCurrentPlayer(mGoogleApiClient).getPlayerId());
        for (String id : room.getParticipantIds()) {
            if (!id.equals(myId)) mOpponentParticipantId = id;
        }
        // The first participant is the server.
        if (room.getParticipantIds().get(0).equals(myId)) multiplayerHelper.setUpAsServer();
        else multiplayerHelper.setUpAsClient();
        // Marked connected before startMultiplayer runs.
        multiplayerHelper.isP2Pconnect = true;
        multiplayerHelper.startMultiplayer();
    }

    @Override
    public void onRealTimeMessageReceived(RealTimeMessage message) {
        // A failure while handling one message is logged and dropped, so it does not propagate
        // into the Games callback.
        try {
            multiplayerHelper.handleMessage(message.getMessageData());
        } catch (Exception e) {
            Log.e(TAG, "handleMessage failed", e);
        }
    }

    @Override
    public void onDisconnectedFromRoom(Room room) {
        // Clearing the id first makes later sends no-ops before the helper is told.
        mRoomId = null;
        multiplayerHelper.isP2Pconnect = false;
        multiplayerHelper.onDisconnectedFromRoom();
    }

    @Override
    public void onLeftRoom(int statusCode, String roomId) {
        // Same clean-up as a disconnect, then the helper's own leave handling.
        mRoomId = null;
        multiplayerHelper.isP2Pconnect = false;
        multiplayerHelper.onLeftRoom();
    }

    public void sendMultiplayerMessage(byte[] message) {
        // Without a room the message is dropped silently; otherwise it goes, reliably, to the one
        // stored opponent only.
        if (mRoomId == null) return;
        Games.RealTimeMultiplayer.sendReliableMessage(mGoogleApiClient, message, mRoomId, mOpponentParticipantId);
    }

    public void sendMultiplayerMessageAndStart(byte[] message) {
        // The send is issued before the game starts, whether or not a room exists.
        sendMultiplayerMessage(message);
        beginMPGame();
    }

    public void beginMPGame() {
        // Village, level and role come from the helper, opponent details from the static fields.
        nativeBeginMPGame(multiplayerHelper.getVillage(), multiplayerHelper.getLevel(), multiplayerHelper.isServer(),
                opponentName, opponentScore, opponentHref);
    }

    public void setObtainedMessage(int message) {
        nativeSetObtainedMessage(message);
    }

    public void leaveRoom() {
        // mRoomId is cleared later in onLeftRoom, not here, so sends still go out until that
        // callback arrives.
        if (mRoomId != null) Games.RealTimeMultiplayer.leave(mGoogleApiClient, this, mRoomId);
    }

    // The game (native) ---------------------------------------------------------------------------

    public static native int nativeGetSeed();

    public static native void nativeSetSeed(int seed);

    public static native void nativeSetMultiplayerGameState(int state);

    public static native boolean nativeTimeToShowAds();

    public static native int nativeGetVillageProgress();

    public static native int nativeGetTowerProgress();

    public static native void cppPricesLoaded();

    /**
     * Hands the purchase JSON and its signature to the game, which answers with a boolean.
     */
    public static native boolean cppBuyResult(int index, int number, String json, String signature);

    public static native void cppInterstitialAdLoaded(boolean loaded);

    public static native void cppInterstitialAdShown(boolean shown);

    /**
     * Two members share this name: this instance one takes nothing, the static one takes the
     * verification result.
     */
    public native void cppRewardedVideoVerified();

    public static native void cppRewardedVideoVerified(boolean verified);

    static native void nativeSetBannerHeight(int height);

    static native void nativeSetObtainedMessage(int message);

    static native void nativeBeginMPGame(int village, int level, boolean server, String opponentName,
                                         int opponentScore, String opponentHref);
}
