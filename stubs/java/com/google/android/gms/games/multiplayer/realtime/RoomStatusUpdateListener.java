// Stand-in for a Play Games room listener: not the real library.
package com.google.android.gms.games.multiplayer.realtime;

public interface RoomStatusUpdateListener {
    void onDisconnectedFromRoom(Room room);
}
