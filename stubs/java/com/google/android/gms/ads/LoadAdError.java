// Stand-in for the Google Mobile Ads SDK: written from this project's callers, not the real library.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
