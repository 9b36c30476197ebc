// Stand-in for the Google Play Billing Library: a store that answers unpaid, driven by StandInStore; not the real library.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
