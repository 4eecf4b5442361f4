// Stand-in for the Play billing client's purchase record.
package com.priberex.audiocustomizer.billing;

/**
 * Keeps only a SKU and a purchase state, both fixed at construction.
 */
public class Purchase {
    private final String sku;
    private final int purchaseState;

    Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
