/*
 * Callback with no data that reports success or failure.
 */
package com.galsatix.tournaments;

public interface TournamentListener {
    void onSuccess();

    void onFailure();
}
