// Stand-in for the Google Play Billing Library: a store that answers unpaid, driven by StandInStore; not the real library.
package com.android.billingclient.api;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one control class of the billing stand-in: the store's state, shared by every BillingClient.
 * The stand-in signs nothing and holds no key; tests sign their purchases' JSON themselves.
 *
 * Hooks (static, thread-safe):
 * - addProduct(String skuDetailsJson) throws JSONException: puts a product on sale. Its "productId"
 *   and "type" decide which querySkuDetailsAsync calls return it; the same productId replaces it.
 * - addOwnedPurchase(Purchase purchase): only tests call this. The purchase is owned until it is
 *   consumed; queryPurchasesAsync returns it for the type of its first product as put in with
 *   addProduct (ProductType.INAPP when that product was never put in).
 * - setNextFlowPurchase(Purchase purchase): only tests call this. The next launchBillingFlow ends
 *   with onPurchasesUpdated(OK, [purchase]) instead of (USER_CANCELED, null), and the purchase
 *   becomes owned. Used once.
 * - getOwnedPurchases(): a copy of the owned purchases, in the order they became owned.
 * - reset(): no products, no owned purchases, no flow purchase.
 */
public final class StandInStore {
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static Purchase nextFlowPurchase;

    private StandInStore() {
    }

    public static synchronized void addProduct(String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        products.put(details.getSku(), details);
    }

    public static synchronized void addOwnedPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    public static synchronized void setNextFlowPurchase(Purchase purchase) {
        nextFlowPurchase = purchase;
    }

    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    public static synchronized void reset() {
        products.clear();
        owned.clear();
        nextFlowPurchase = null;
    }

    static synchronized List<Purchase> ownedOfType(String productType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (typeOf(purchase).equals(productType)) {
                result.add(purchase);
            }
        }
        return result;
    }

    /** Products put in whose SKU is asked for and whose type is the asked one, each once. */
    static synchronized List<SkuDetails> details(List<String> skus, String productType) {
        List<SkuDetails> result = new ArrayList<>();
        for (SkuDetails details : products.values()) {
            if (skus.contains(details.getSku()) && details.getType().equals(productType)) {
                result.add(details);
            }
        }
        return result;
    }

    /** Removes the owned purchase with this token; false when none is owned. */
    static synchronized boolean consume(String purchaseToken) {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(purchaseToken)) {
                owned.remove(i);
                return true;
            }
        }
        return false;
    }

    static synchronized boolean owns(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return true;
            }
        }
        return false;
    }

    static synchronized Purchase takeNextFlowPurchase() {
        Purchase purchase = nextFlowPurchase;
        nextFlowPurchase = null;
        return purchase;
    }

    private static String typeOf(Purchase purchase) {
        List<String> skus = purchase.getProducts();
        SkuDetails details = skus.isEmpty() ? null : products.get(skus.get(0));
        return details != null ? details.getType() : BillingClient.ProductType.INAPP;
    }
}
