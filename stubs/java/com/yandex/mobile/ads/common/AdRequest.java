// Stand-in for the Yandex Mobile Ads SDK: written from this project's callers, not the real library.
package com.yandex.mobile.ads.common;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
