// Stand-in for the Play billing client's purchase states (ordinal = the store's purchaseState value).
package com.priberex.audiocustomizer.billing;

public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED
}
