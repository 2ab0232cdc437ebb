/*
 * Stand-in for Google Play Billing's BillingClient (the library is not served by the registries
 * here): a plain store on this device, with only the members that BillingProcessor calls. Each
 * call answers once, through its listener, posted to the main Looper after the call returns, as
 * the Play library answers on the main thread. By default the buyer does not pay; only a test's
 * own call to setNextPurchaseState makes the next billing flow end in a purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    /** The response codes, with the values that Play Billing documents. */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; Play Billing's build() throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with a null listener, which Play Billing's build() refuses.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final List<Purchase> owned = new ArrayList<>();
    private final List<Purchase> made = new ArrayList<>();
    private Integer nextPurchaseState = null;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Called only by a test: the next billing flow ends in a purchase in this Purchase.PurchaseState. */
    public synchronized void setNextPurchaseState(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    /**
     * Always answers OK without reaching any service, and never calls
     * onBillingServiceDisconnected, unlike Play Billing.
     */
    public void startConnection(BillingClientStateListener listener) {
        answer(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * Returns details for every requested id, whereas Play Billing returns only products the store
     * sells.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        answer(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * Ignores the activity and shows no purchase screen, where Play Billing shows the store's
     * dialog.
     */
    public synchronized BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (nextPurchaseState == null) {
            answer(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        } else {
            ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
            String json;
            try {
                json = new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("productId", details.getProductId())
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("purchaseState", nextPurchaseState)
                        .put("obfuscatedAccountId", params.obfuscatedAccountId)
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            Purchase purchase = new Purchase(json, details.productType);
            owned.add(purchase);
            made.add(purchase);
            nextPurchaseState = null;
            answer(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Only an owned PURCHASED purchase can be consumed; it is then no longer owned. */
    public synchronized void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.purchaseToken;
        boolean consumed = owned.removeIf(p -> p.getPurchaseToken().equals(token)
                && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
        int code = consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        answer(() -> listener.onConsumeResponse(new BillingResult(code), token));
    }

    public synchronized void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.productType.equals(params.productType)) purchases.add(purchase);
        }
        answer(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public synchronized void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : made) {
            if (purchase.productType.equals(params.productType)) records.add(new PurchaseHistoryRecord(purchase.getOriginalJson()));
        }
        answer(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
    }

    private void answer(Runnable callback) {
        mainHandler.post(callback);
    }
}
