// Stand-in for the Yandex Mobile Ads SDK: written from this project's callers, not the real library.
package com.yandex.mobile.ads.banner;

public final class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A banner as wide as width with a 320:50 aspect, at least 50 high. */
    public static AdSize stickySize(int width) {
        return new AdSize(width, Math.max(50, width * 50 / 320));
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "AdSize(" + width + "x" + height + ")";
    }
}
