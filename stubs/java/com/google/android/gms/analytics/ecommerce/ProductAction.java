// Stand-in for the Google Analytics SDK hit builders: written from this project's callers, not the real library.
package com.google.android.gms.analytics.ecommerce;

public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    private final String action;
    private String transactionId;

    public ProductAction(String action) {
        this.action = action;
    }

    public ProductAction setTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    @Override
    public String toString() {
        return "ProductAction(action=" + action + ", transactionId=" + transactionId + ")";
    }
}
