/*
 * Callbacks through which BillingProcessor reports setup results, finished purchases and billing
 * errors.
 */
package com.syralin.mahjongsoulsdk;

public interface IBillingHandler {

    void onBillingInitialized(boolean success, int resultCode);

    void onProductPurchased(String productId, String purchaseToken, String transactionId, String orderId);

    void onBillingError(int resultCode, Throwable error);
}
