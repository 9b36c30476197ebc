/*
 * ImageDownloader calls it when the fetched picture differs from the saved copy.
 */
package com.galsatix.ratings;

public interface ImageChangedListener {
    void onChangedImage();
}
