/*
 * Two-outcome callback; leaderboard calls report through onSeccess or onFailure.
 */
package com.galsatix.ratings;

public interface LeaderBoardListener {
    void onSeccess();

    void onFailure();
}
