/*
 * Callback reporting a boolean result together with an id string.
 */
package com.galsatix.tournaments;

public interface UserImageDownloadListener {
    void onCompleted(boolean result, String id);
}
