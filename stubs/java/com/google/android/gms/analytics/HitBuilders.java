// Stand-in for the Google Analytics SDK hit builders: written from this project's callers, not the real library.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {
    }

    /**
     * Collects an event hit. build() returns what was set: "category", "action", "product1",
     * "product2", ... (each Product's toString) and "productAction" (the ProductAction's toString).
     */
    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<String, String>();
        private int productCount = 0;

        public EventBuilder setCategory(String category) {
            params.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("action", action);
            return this;
        }

        public EventBuilder addProduct(Product product) {
            productCount++;
            params.put("product" + productCount, product.toString());
            return this;
        }

        public EventBuilder setProductAction(ProductAction action) {
            params.put("productAction", action.toString());
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
