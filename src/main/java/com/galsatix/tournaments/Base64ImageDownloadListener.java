/*
 * Callback taking an image string with completed and found flags.
 */
package com.galsatix.tournaments;

public interface Base64ImageDownloadListener {
    void onCompleted(String image, boolean completed, boolean found);
}
