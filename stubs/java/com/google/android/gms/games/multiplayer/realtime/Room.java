// Stand-in for a Play Games real-time room: not the real library.
package com.google.android.gms.games.multiplayer.realtime;

import java.util.ArrayList;
import java.util.Arrays;

public class Room {
    private final String roomId;
    private final ArrayList<String> playerIds;

    /** Players in participant order; a participant's id is "p_" and the player's id. */
    public Room(String roomId, String... playerIds) {
        this.roomId = roomId;
        this.playerIds = new ArrayList<>(Arrays.asList(playerIds));
    }

    public String getRoomId() {
        return roomId;
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (String playerId : playerIds) ids.add("p_" + playerId);
        return ids;
    }

    public String getParticipantId(String playerId) {
        return playerIds.contains(playerId) ? "p_" + playerId : null;
    }
}
