/* Stand-in for Play Billing's PurchaseHistoryRecord: one purchase the store made; see BillingClient. */
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {
    /**
     * Exposes no getters, unlike Play Billing's record.
     */
    private final String originalJson;

    PurchaseHistoryRecord(String originalJson) {
        this.originalJson = originalJson;
    }
}
