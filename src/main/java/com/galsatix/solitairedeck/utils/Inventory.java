package com.galsatix.solitairedeck.utils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and product details gathered by IabHelper2's inventory query.
 */
public class Inventory {
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

    public void addPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    public void addSkuDetails(SkuDetails details) {
        mSkuDetails.put(details.getSku(), details);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }

    /** Returns null when no details were loaded for the SKU. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    /** Every product of every owned purchase of the given type. */
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<String>();
        for (Purchase purchase : mPurchases) {
            if (getPurchaseType(purchase).equals(itemType)) {
                skus.addAll(purchase.getProducts());
            }
        }
        return skus;
    }

    /** An auto-renewing purchase is a subscription; any other is an in-app product. */
    public static String getPurchaseType(Purchase purchase) {
        return purchase.isAutoRenewing() ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
    }
}
