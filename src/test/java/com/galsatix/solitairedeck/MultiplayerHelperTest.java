/*
 * Plays the second participant of a two-player real-time room against the launched app:
 * Games.attachPeer installs a peer whose onMessage queues the app's messages in inbox and whose
 * onLeft sets peerLeft, while peerSend packs the peer's replies for Games.RealTimeMultiplayer. A
 * GameServer on the port taken from the game.server property runs for the whole class and backs
 * the tournament card and score. Each message starts with a state byte: the server sends map
 * select with level, seed, score and name, the client answers map confirm, then both exchange
 * image links before nativeBeginMPGame. The native game's calls gather in calls and are cleared by
 * resetCalls, so each wait sees only calls since the last reset.
 */
package com.galsatix.solitairedeck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsatix.Await;
import com.galsatix.tournaments.TournamentListener;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import host.StartApp;
import standin.GameServer;
import standin.NativeGame;

/** The two-player handshake and play, with the test as the other participant of the room. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerHelperTest {
    /**
     * Host and port joined by a colon; the port starts the server and the whole value builds the
     * image links.
     */
    private static final String SERVER = System.getProperty("game.server");
    /**
     * The app player's image link, which the app sends in its image message.
     */
    private static final String MY_HREF = "http://" + SERVER + "/media/tournaments/player1.png";
    /**
     * The peer's image link, which the app must pass on to the game.
     */
    private static final String PEER_HREF = "http://" + SERVER + "/media/tournaments/rival.png";
    private static final int START_SCORE = 1000; // the game server's score for a new player
    private static GameServer gameServer;

    private ActivityController<MyActivity> controller;
    /**
     * Concurrent so the test thread can poll what the peer's callback adds.
     */
    private final ConcurrentLinkedQueue<byte[]> inbox = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean peerLeft = new AtomicBoolean();
    private final StringBuilder calls = new StringBuilder();

    @BeforeClass
    public static void startServer() throws IOException {
        // The port is the text after the first colon in SERVER.
        gameServer = GameServer.start(Integer.parseInt(SERVER.substring(SERVER.indexOf(':') + 1)), 3600);
    }

    @AfterClass
    public static void stopServer() {
        gameServer.stop();
    }

    /**
     * Signs in, launches, then retries tournament.update every 300 ms until the card loads.
     */
    @Before
    public void launchWithLoadedCard() throws InterruptedException {
        Games.signIn(new Player("player1", "Player One", MY_HREF));
        controller = StartApp.launch();
        Await.until("sign-in", () -> MyActivity.getActivity().tournament != null);
        // The player is registered on a Timer thread and an unknown player's card calls no listener.
        AtomicBoolean loaded = new AtomicBoolean();
        // A one-element array so the lambda can move the next try time.
        long[] nextTry = {0};
        Await.until("the player's tournament card", () -> {
            if (System.currentTimeMillis() >= nextTry[0]) {
                nextTry[0] = System.currentTimeMillis() + 300;
                MyActivity.getActivity().tournament.update(new TournamentListener() {
                    @Override
                    public void onSuccess() {
                        loaded.set(true);
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
            return loaded.get();
        });
        // Drops the calls made during sign-in and card loading.
        resetCalls();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        // Detaching keeps this test's peer from taking part in the next test.
        Games.attachPeer(null);
    }

    @Test
    public void handshakeAsServer() throws Exception {
        // A peer that is not first leaves the app the server role, so the app sends the map.
        attachPeer(false);
        MyActivity.startQuickGame(2);

        DataInputStream map = next();
        assertEquals(MultiplayerHelper.STATE_MAP_SELECT, map.readByte());
        byte level = map.readByte();
        // The chosen level is an index into LEVELS.
        assertTrue(level >= 0 && level < MultiplayerHelper.LEVELS.length);
        int seed = map.readInt();
        // The seed sent is the value the game returned from nativeGetSeed.
        assertTrue(calls().contains("nativeGetSeed() = " + seed + "\n"));
        assertEquals(START_SCORE, map.readInt());
        // Names travel padded to 20 characters with '*'.
        assertEquals("Player One**********", rest(map));

        // Confirms the same level, with score 777 and the peer's padded name.
        peerSend(MultiplayerHelper.STATE_MAP_CONFIRM, level, 777, "Rival***************");
        DataInputStream img = next();
        assertEquals(MultiplayerHelper.STATE_IMG_EXCHAGE, img.readByte());
        assertEquals(MY_HREF, rest(img));
        assertEquals("Rival", MyActivity.opponentName);
        assertEquals(777, MyActivity.opponentScore);
        // The game has not started; it waits for the peer's image link.
        assertFalse(calls().contains("nativeBeginMPGame"));

        peerSend(MultiplayerHelper.STATE_IMG_EXCHAGE, PEER_HREF);
        Await.until("the game to start", () -> calls().contains("nativeBeginMPGame"));
        // LEVELS entries are two numbers joined by '-', parsed as ints: '9-05' gives 9 and 5. The
        // third argument is 1 here and 0 in the client test.
        String[] villageLevel = MultiplayerHelper.LEVELS[level].split("-");
        assertTrue(calls(), calls().contains("nativeBeginMPGame(" + Integer.parseInt(villageLevel[0]) + ", "
                + Integer.parseInt(villageLevel[1]) + ", 1, Rival, 777, " + PEER_HREF + ")"));
    }

    @Test
    public void handshakeAsClient() throws Exception {
        attachPeer(true);
        MyActivity.startQuickGame(1);
        // Waits for the room so the map select has a room to arrive in.
        Await.until("the room", () -> MyActivity.getActivity().mRoomId != null);

        // the last level, "9-05"
        peerSend(MultiplayerHelper.STATE_MAP_SELECT, (byte) 27, 4242, 555, "Server Player*******");
        DataInputStream confirm = next();
        assertEquals(MultiplayerHelper.STATE_MAP_CONFIRM, confirm.readByte());
        // The client echoes the level index it got.
        assertEquals(27, confirm.readByte());
        assertEquals(START_SCORE, confirm.readInt());
        assertEquals("Player One**********", rest(confirm));
        // The client passes the server's seed to the game.
        assertTrue(calls().contains("nativeSetSeed(4242)\n"));
        assertEquals("Server Player", MyActivity.opponentName);
        assertEquals(555, MyActivity.opponentScore);

        // As client, the app answers the peer's image link with its own and then starts the game.
        peerSend(MultiplayerHelper.STATE_IMG_EXCHAGE, PEER_HREF);
        DataInputStream img = next();
        assertEquals(MultiplayerHelper.STATE_IMG_EXCHAGE, img.readByte());
        assertEquals(MY_HREF, rest(img));
        assertEquals(PEER_HREF, MyActivity.opponentHref);
        assertTrue(calls(), calls().contains("nativeBeginMPGame(9, 5, 0, Server Player, 555, " + PEER_HREF + ")"));
    }

    @Test
    public void playMessagesAndBreak() throws Exception {
        MultiplayerHelper helper = playAsServer();

        helper.sendGameMessage(3);
        // Five bytes: a zero byte, then 3 as a big-endian int, the layout peerSend builds from a
        // state byte and an int.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 3}, inbox.poll());

        peerSend(MultiplayerHelper.STATE_PLAYING, 4);
        Await.until("the message", () -> calls().contains("nativeSetObtainedMessage(4)\n"));
        // A nonzero message keeps the helper in STATE_PLAYING.
        assertEquals(MultiplayerHelper.STATE_PLAYING, helper.getState());

        peerSend(MultiplayerHelper.STATE_PLAYING, 0);
        Await.until("the opponent's win", () -> calls().contains("nativeSetObtainedMessage(0)\n"));
        // 0 from the peer means the opponent won, and play ends in STATE_GAMEOVER.
        assertEquals(MultiplayerHelper.STATE_GAMEOVER, helper.getState());

        peerSend(MultiplayerHelper.BREAK_CONNECTION);
        // BREAK_CONNECTION alone makes the app leave the room; the peer sees onLeft, then mRoomId
        // turns null.
        Await.until("leaving the room", peerLeft::get);
        Await.until("the room left", () -> MyActivity.getActivity().mRoomId == null);
    }

    @Test
    public void sendingZeroWinsAndEndsPlay() throws Exception {
        MultiplayerHelper helper = playAsServer();

        helper.sendGameMessage(0);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0}, inbox.poll());
        // Sending 0 is a win for this side and moves the helper to STATE_WON.
        assertEquals(MultiplayerHelper.STATE_WON, helper.getState());

        // play is over, so a dropped room is no longer a drop during play
        Games.RealTimeMultiplayer.peerDisconnect();
        Await.until("the drop", () -> calls().contains("nativeSetMultiplayerGameState("));
        // After play has ended the drop reports 2, the value also used for drops before play.
        assertTrue(calls().contains("nativeSetMultiplayerGameState(2)\n"));
    }

    @Test
    public void leavingTellsTheGame() throws Exception {
        playAsServer();
        // A drop during play reports state 1.
        Games.RealTimeMultiplayer.peerDisconnect();
        Await.until("the drop during play", () -> calls().contains("nativeSetMultiplayerGameState("));
        assertTrue(calls().contains("nativeSetMultiplayerGameState(1)\n"));

        resetCalls();
        MyActivity.startQuickGame(2);
        // Waits for the map select so the room exists before it is dropped.
        next();
        Games.RealTimeMultiplayer.peerDisconnect();
        Await.until("the drop before play", () -> calls().contains("nativeSetMultiplayerGameState("));
        assertTrue(calls().contains("nativeSetMultiplayerGameState(2)\n"));

        resetCalls();
        MyActivity.startQuickGame(2);
        next();
        // Leaving before play also reports 2, and the peer sees the app leave.
        MyActivity.getActivity().leaveRoom();
        Await.until("leaving before play", () -> calls().contains("nativeSetMultiplayerGameState("));
        assertTrue(calls().contains("nativeSetMultiplayerGameState(2)\n"));
        assertTrue(peerLeft.get());
    }

    @Test
    public void anUnexpectedMapBreaksTheHandshake() throws Exception {
        // the server gets a confirm of another level
        attachPeer(false);
        MyActivity.startQuickGame(2);
        DataInputStream map = next();
        map.readByte();
        byte level = map.readByte();
        // Cleared so the check below shows the bad confirm did not set the opponent.
        MyActivity.opponentName = null;
        // (level + 1) mod LEVELS.length is a valid but different index; the last index wraps to 0.
        peerSend(MultiplayerHelper.STATE_MAP_CONFIRM, (byte) ((level + 1) % MultiplayerHelper.LEVELS.length), 777,
                "Rival***************");
        Await.until("the server to leave", peerLeft::get);
        // The app sent no reply before leaving.
        assertTrue(inbox.isEmpty());
        assertNull(MyActivity.opponentName);

        // the client gets a level outside the table
        attachPeer(true);
        MyActivity.startQuickGame(1);
        Await.until("the room", () -> MyActivity.getActivity().mRoomId != null);
        resetCalls();
        // LEVELS.length is one past the last index.
        peerSend(MultiplayerHelper.STATE_MAP_SELECT, (byte) MultiplayerHelper.LEVELS.length, 4242, 555,
                "Server Player*******");
        Await.until("the client to leave", peerLeft::get);
        assertTrue(inbox.isEmpty());
        Await.until("the game told", () -> calls().contains("nativeSetMultiplayerGameState("));
        assertTrue(calls().contains("nativeSetMultiplayerGameState(2)\n"));
        // The seed of a rejected map never reaches the game.
        assertFalse(calls().contains("nativeSetSeed"));
    }

    @Test
    public void namesAreSentAsTwentyCharacters() {
        // A short name is padded with '*' up to 20 characters.
        assertEquals("Rival***************", utf8(MultiplayerHelper.getBytesUsername("Rival")));
        assertEquals("Rival", MultiplayerHelper.getUsernameFromBytes(MultiplayerHelper.getBytesUsername("Rival")));
        assertEquals("A", MultiplayerHelper.getUsernameFromBytes(MultiplayerHelper.getBytesUsername("A")));
        // A name with a non-ASCII letter survives the round trip.
        assertEquals("Jürgen", MultiplayerHelper.getUsernameFromBytes(MultiplayerHelper.getBytesUsername("Jürgen")));

        String twenty = "ABCDEFGHIJKLMNOPQRST";
        assertEquals(twenty, MultiplayerHelper.getUsernameFromBytes(MultiplayerHelper.getBytesUsername(twenty)));
        // A 21-character name is cut to 17 characters plus '...', still 20 in all.
        assertEquals("ABCDEFGHIJKLMNOPQ...", utf8(MultiplayerHelper.getBytesUsername(twenty + "U")));
    }

    // the other participant ------------------------------------------------------------------------

    private void attachPeer(boolean first) {
        // Clears what a previous peer left, since attachPeer can run twice in one test.
        inbox.clear();
        peerLeft.set(false);
        Games.attachPeer(new Games.Peer() {
            @Override
            public Player getPlayer() {
                return new Player("rival", "Rival", PEER_HREF);
            }

            @Override
            public boolean isFirst() {
                // true makes the peer first, which puts the app in the client role in these tests.
                return first;
            }

            @Override
            public void onMessage(byte[] data) {
                inbox.add(data);
            }

            @Override
            public void onLeft() {
                peerLeft.set(true);
            }
        });
    }

    /** Runs the handshake with the app as server up to the start of the game. */
    private MultiplayerHelper playAsServer() throws Exception {
        attachPeer(false);
        MyActivity.startQuickGame(2);
        DataInputStream map = next();
        map.readByte();
        // Confirms the level the app chose, read from its map message.
        peerSend(MultiplayerHelper.STATE_MAP_CONFIRM, map.readByte(), 777, "Rival***************");
        // Discards the app's image message.
        next();
        peerSend(MultiplayerHelper.STATE_IMG_EXCHAGE, PEER_HREF);
        Await.until("the game to start", () -> calls().contains("nativeBeginMPGame"));
        // Starts the tests from an empty call log once play has begun.
        resetCalls();
        return MyActivity.getActivity().multiplayerHelper;
    }

    /** Sends the peer's message: a byte is written as a byte, an int as an int, a string as its bytes. */
    private static void peerSend(Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object field : fields) {
            // Byte and Integer are told apart by boxed type, so a level must be cast to byte to be
            // written as one byte.
            if (field instanceof Byte) out.writeByte((Byte) field);
            else if (field instanceof Integer) out.writeInt((Integer) field);
            else out.write(((String) field).getBytes(StandardCharsets.UTF_8));
        }
        Games.RealTimeMultiplayer.peerSend(bytes.toByteArray());
    }

    /** The next message the app sent to the peer. */
    private DataInputStream next() throws InterruptedException {
        // Blocks until the peer's callback has queued a message.
        Await.until("a message from the app", () -> !inbox.isEmpty());
        return new DataInputStream(new java.io.ByteArrayInputStream(inbox.poll()));
    }

    /**
     * Reads what remains of the message as UTF-8, which is the trailing name or link.
     */
    private static String rest(DataInputStream in) throws IOException {
        return utf8(in.readAllBytes());
    }

    private static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private void resetCalls() {
        NativeGame.takeCalls();
        calls.setLength(0);
    }

    /** The calls the native game got since the last reset. */
    private String calls() {
        calls.append(NativeGame.takeCalls());
        return calls.toString();
    }
}
