// Stand-in for the Play Games player: not the real library. Holds what a test or try signs in.
package com.google.android.gms.games;

public class Player {
    private final String playerId;
    private final String displayName;
    private final String hiResImageUrl;

    public Player(String playerId, String displayName, String hiResImageUrl) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.hiResImageUrl = hiResImageUrl;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHiResImageUrl() {
        return hiResImageUrl;
    }
}
