// Stand-in for a Play Games room listener: not the real library.
package com.google.android.gms.games.multiplayer.realtime;

public interface RoomUpdateListener {
    void onRoomConnected(int statusCode, Room room);
    void onLeftRoom(int statusCode, String roomId);
}
