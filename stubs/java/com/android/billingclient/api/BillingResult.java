/* Stand-in for Play Billing's BillingResult; see BillingClient. */
package com.android.billingclient.api;

/**
 * Holds only a response code, defaulting to OK, with no debug message, unlike Play Billing, which
 * also offers getDebugMessage.
 */
public final class BillingResult {
    private final int responseCode;

    public BillingResult() {
        this(BillingClient.BillingResponseCode.OK);
    }

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
