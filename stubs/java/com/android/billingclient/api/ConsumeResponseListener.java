// Stand-in for the Google Play Billing Library: a store that answers unpaid, driven by StandInStore; not the real library.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
