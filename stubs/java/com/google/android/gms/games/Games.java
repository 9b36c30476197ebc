// Stand-in for Google Play Games services: not the real library. Sign-in and real-time rooms only.
// A test or try gives the signed-in player (signIn) and plays the other participant of a room
// (attachPeer, then RealTimeMultiplayer.peerSend / peerDisconnect). Room callbacks reach the app
// on the main looper, as the real ones do.
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

public final class Games {
    private static volatile Player player;
    private static volatile Peer peer;

    private Games() {
    }

    /** The other participant of a room, played by a test or try. */
    public interface Peer {
        Player getPlayer();

        /** True when the peer comes first in the room's participant order. */
        boolean isFirst();

        void onMessage(byte[] data);

        void onLeft();
    }

    public static void signIn(Player signedIn) {
        player = signedIn;
    }

    public static Player currentPlayer() {
        return player;
    }

    public static void attachPeer(Peer other) {
        peer = other;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Players {
        private Players() {
        }

        public static Player getCurrentPlayer(GoogleApiClient client) {
            return player;
        }
    }

    public static final class RealTimeMultiplayer {
        private static Room room;
        private static RoomConfig config;
        private static int roomCount;

        private RealTimeMultiplayer() {
        }

        /** Auto-matches with the attached peer; with none the room waits, as an unmatched one does. */
        public static synchronized void create(GoogleApiClient client, RoomConfig roomConfig) {
            if (peer == null) return;
            String me = player.getPlayerId();
            String other = peer.getPlayer().getPlayerId();
            room = peer.isFirst() ? new Room("room" + ++roomCount, other, me) : new Room("room" + ++roomCount, me, other);
            config = roomConfig;
            final Room connected = room;
            post(new Runnable() {
                @Override
                public void run() {
                    roomConfig.getRoomUpdateListener().onRoomConnected(0, connected);
                }
            });
        }

        public static synchronized void sendReliableMessage(GoogleApiClient client, byte[] data, String roomId, String recipientId) {
            if (room != null && room.getRoomId().equals(roomId) && peer != null
                    && room.getParticipantId(peer.getPlayer().getPlayerId()).equals(recipientId)) {
                peer.onMessage(data.clone());
            }
        }

        public static synchronized void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
            if (room == null || !room.getRoomId().equals(roomId)) return;
            room = null;
            if (peer != null) peer.onLeft();
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onLeftRoom(0, roomId);
                }
            });
        }

        /** The peer's message to the app. */
        public static synchronized void peerSend(byte[] data) {
            if (room == null) return;
            final RealTimeMessage message = new RealTimeMessage(room.getParticipantId(peer.getPlayer().getPlayerId()), data.clone());
            final RoomConfig to = config;
            post(new Runnable() {
                @Override
                public void run() {
                    to.getMessageReceivedListener().onRealTimeMessageReceived(message);
                }
            });
        }

        /** The connection to the room drops. */
        public static synchronized void peerDisconnect() {
            if (room == null) return;
            final Room dropped = room;
            final RoomConfig to = config;
            room = null;
            post(new Runnable() {
                @Override
                public void run() {
                    to.getRoomStatusUpdateListener().onDisconnectedFromRoom(dropped);
                }
            });
        }
    }
}
