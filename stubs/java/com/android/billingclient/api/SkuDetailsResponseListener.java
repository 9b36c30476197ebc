// Stand-in for the Google Play Billing Library: a store that answers unpaid, driven by StandInStore; not the real library.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
