/*
 * Receives ImageDownloader's result on the main thread: true once the picture was saved.
 */
package com.galsatix.ratings;

public interface ImageDownloadListener {
    void onCompleted(boolean result);
}
