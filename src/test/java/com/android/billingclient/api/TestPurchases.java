package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-only access to the billing stand-in's owned skus. The app sees them only after its own
 * BillingManager.queryPurchases has read and stored them.
 */
public final class TestPurchases {

    private TestPurchases() {
    }

    /** Marks the sku of that type ("subs" or "inapp") as owned. */
    public static void own(String skuType, String sku) {
        List<String> owned = BillingClient.ownedSkusForTests.get(skuType);
        if (owned == null) {
            owned = new ArrayList<>();
            BillingClient.ownedSkusForTests.put(skuType, owned);
        }
        owned.add(sku);
    }

    /** Nothing is owned any more (the stand-in's default). */
    public static void clear() {
        BillingClient.ownedSkusForTests.clear();
    }
}
