// Stand-in for the Yandex Mobile Ads SDK: written from this project's callers, not the real library.
package com.yandex.mobile.ads.common;

/** Impression details. The stand-in network reports no impressions. */
public interface ImpressionData {
}
