// Stand-in for the Play billing client's inventory: the purchases the user owns, by SKU.
package com.priberex.audiocustomizer.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * The purchase of the SKU, or null when it is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
