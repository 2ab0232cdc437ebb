/*
 * Buys and consumes one-time products through the Play Billing client, and keeps each purchase's
 * JSON in a private shared-preferences file keyed by the caller's order id. A purchase runs
 * purchase, then getProductDetail and queryProductDetailsAsync, then onProductDetailsResponse and
 * doPurchase, which opens the billing flow. The result arrives in onPurchasesUpdated, which stores
 * the JSON and consumes it. onConsumeResponse then maps the token back to the order id and reports
 * to the IBillingHandler. queryAndConsume recovers purchases that were not consumed and replays
 * stored ones. The pending fields hold a single purchase in flight, and each purchase call
 * overwrites them.
 */
package com.syralin.mahjongsoulsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BillingProcessor implements PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener, ConsumeResponseListener {

    /**
     * Set by Initialize; the reconnect thread passes it to startConnection so that this same
     * object receives the setup callbacks again.
     */
    public static BillingProcessor Instance = null;

    /**
     * Static, so a later Initialize call replaces the client for every user of this field.
     */
    public static BillingClient billingClient;
    private Activity activityInstance;

    /**
     * True only between a successful onBillingSetupFinished and the next disconnect; the detail
     * queries, doPurchase and onProductDetailsResponse refuse to work while it is false, and
     * queryAndConsumeAsync waits for it.
     */
    private boolean billingInitialized = false;

    private IBillingHandler eventHandler;

    /**
     * Maps product id to the latest ProductDetails; filled by onProductDetailsResponse and read by
     * doPurchase, with entries only ever replaced, never evicted.
     */
    private HashMap<String, ProductDetails> cachedDetails = new HashMap<>();

    /**
     * Set by purchase and read later in the callbacks. pendingOrderID is both the preferences key
     * for the purchase JSON and the part after the hyphen in the account id sent to the store.
     */
    private String pendingSku = "";
    private String pendingOrderID = "";
    private String userID = "";

    /**
     * The connection result arrives later in onBillingSetupFinished, so nothing can be bought
     * until that callback has set billingInitialized.
     */
    public void Initialize(UnityPlayerActivity activity, IBillingHandler handler) {
        Instance = this;

        activityInstance = activity;
        eventHandler = handler;

        // Runs before the client exists, so stored purchase data written under another version tag
        // is wiped before any recovery can read it.
        ClearPrefs("2");

        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(this);
    }

    /**
     * The token comes from the JSON stored under this order id, read by GetPurchaseToken; the
     * outcome arrives in onConsumeResponse.
     */
    public void consumePurchase(String orderId) {
        if (orderId == null || orderId == "")
            return;

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(GetPurchaseToken(orderId))
                .build();

        billingClient.consumeAsync(consumeParams, this);
    }

    /**
     * Used by the recovery path, which takes the token straight from the Purchase without a
     * preferences lookup.
     */
    public void consumePurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.consumeAsync(consumeParams, this);
    }

    /**
     * The thread spins until billingInitialized is true and then runs queryAndConsume once, so it
     * does not exit until setup has succeeded.
     */
    public void queryAndConsumeAsync(){
        Runnable checkPurchaseThread = new Runnable() {
            public void run() {
                while (true) {
                    if(!billingInitialized) continue;
                    queryAndConsume();
                    break;
                }
            }
        };
        new Thread(checkPurchaseThread).start();
    }

    /**
     * Two independent parts. The async queries consume any purchase still owned, and each success
     * is reported through onConsumeResponse. Right away, and without waiting for them, the loop
     * below reports every stored entry. So a stored purchase may be reported here and again after
     * its consume succeeds.
     */
    public void queryAndConsume(){
        billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(Constants.PRODUCT_TYPE_MANAGED).build(), new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
                // The history result serves only as a gate; its records are never read.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList != null){
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(Constants.PRODUCT_TYPE_MANAGED).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                            Log.e(Constants.LOG_TAG, String.format("Purchases Count: %d", purchasesList.size()));
                            for(Purchase p : purchasesList) {
                                try {
                                    Log.e(Constants.LOG_TAG, String.format("Purchase Data: %s", p.getOriginalJson()));
                                    // Example: an account id of "u42-A7" splits to "A7", the order
                                    // id given to purchase. The JSON is stored before the state
                                    // check, so a PENDING purchase is saved but not consumed.
                                    SetPrefs(p.getAccountIdentifiers().getObfuscatedAccountId().split("-")[1], p.getOriginalJson());
                                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        consumePurchase(p);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });
        // This reads preferences as they are now, and does not wait for the async queries above to
        // store anything.
        HashMap<String, String> prevPurchaseData = GetPrefs();
        for (String key : prevPurchaseData.keySet()) {
            Log.e(Constants.LOG_TAG, String.format("stored_data: %s", prevPurchaseData.get(key)));
            try {
                JSONObject json = new JSONObject(prevPurchaseData.get(key));
                // Fields that are missing become empty strings through optString. The preferences
                // key is reported as the order id, and the JSON's own orderId is reported as the
                // transaction id.
                eventHandler.onProductPurchased(json.optString("productId"), json.optString("purchaseToken"), json.optString("orderId"), key);
            }
            catch (Exception e)
            {
                Log.e(Constants.LOG_TAG, String.format("check prev order error: %s", prevPurchaseData.get(key)));
            }
        }

    }

    /**
     * When billing is not ready, getProductDetail reports SERVICE_DISCONNECTED at once. Otherwise
     * the flow continues in onProductDetailsResponse.
     */
    public void purchase(String sku, String clientOrderID, String user_id) {
        pendingSku = sku;
        pendingOrderID = clientOrderID;
        userID = user_id;
        getProductDetail(sku, Constants.PRODUCT_TYPE_MANAGED);
    }

    /**
     * On failure the handler gets the response code with a null error. On success the cache is
     * refreshed before doPurchase reads it for the pending sku.
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (!billingInitialized || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            if (eventHandler != null)
                eventHandler.onBillingError(billingResult.getResponseCode(), null);
            Log.e(Constants.LOG_TAG, String.format("Failed to retrieve SkuDetails: %d", billingResult.getResponseCode()));
            return;
        }

        for (ProductDetails detail : productDetailsList) {
            Log.e(Constants.LOG_TAG, String.format("sku details: %s", detail.toString()));
            if (cachedDetails.containsKey(detail.getProductId()))
                cachedDetails.remove(detail.getProductId());
            cachedDetails.put(detail.getProductId(), detail);
        }

        if(pendingSku != null &&!pendingSku.equals(""))
            doPurchase(pendingSku);
    }

    /**
     * Only the first purchase in the list is handled. It is stored under pendingOrderID and then
     * consumed by that key. An OK code with a null list falls into the error branch. A state other
     * than PURCHASED, such as PENDING, is neither stored nor reported.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {

            Purchase purchase = purchases.get(0);

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                SetPrefs(pendingOrderID, purchase.getOriginalJson());
                consumePurchase(pendingOrderID);
            }
        } else {
            Log.e(Constants.LOG_TAG, String.format("purchase res: %d", billingResult.getResponseCode()));
            if (eventHandler != null)
                eventHandler.onBillingError(billingResult.getResponseCode(), new Exception("purchase failed"));
        }
    }

    /**
     * The handler hears every setup result, including the ones that follow each reconnect.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingInitialized = true;
            Log.e(Constants.LOG_TAG, "Service Setup Finished.");
        }

        if (eventHandler != null)
            eventHandler.onBillingInitialized(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK, billingResult.getResponseCode());
    }

    /**
     * One new connection attempt is started per disconnect; its result comes back to
     * onBillingSetupFinished through Instance.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.e(Constants.LOG_TAG, "Service Disconnected.");
        billingInitialized = false;
        Runnable reconnectThread = new Runnable() {
            public void run() {
                billingClient.startConnection(Instance);
                Log.e(Constants.LOG_TAG, "Service Reconnecting.");
            }
        };
        new Thread(reconnectThread).start();
    }

    /**
     * On success the token is mapped back to the caller's order id by scanning preferences, and
     * the transaction id and sku are then read from that entry. If no entry holds the token, all
     * of these fall back to empty strings. The stored entry remains until RemovePrefs.
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (eventHandler != null) {
                String orderId = GetOrderId(purchaseToken);
                String transactionId = GetTransactionId(orderId);
                String sku = GetSKU(orderId);
                eventHandler.onProductPurchased(sku, purchaseToken, transactionId, orderId);
            }
        } else {
            Log.e(Constants.LOG_TAG, String.format("Consume Failed code: %d, token:%s.", billingResult.getResponseCode(), purchaseToken));
            // The library's negative codes, such as SERVICE_DISCONNECTED, mark service-level
            // failures and lead to a retry; 0 is OK and is handled above. Each retry waits 5
            // seconds and then reads the token back through the order id, with no limit on how
            // often it repeats.
            if(billingResult.getResponseCode() <= 0 && purchaseToken != null) {
                // Retry the consume after a short delay
                Runnable consumeThread = new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                        }
                        consumePurchase(GetOrderId(purchaseToken));
                    }
                };
                new Thread(consumeThread).start();
            }
        }
    }

    /**
     * Wraps a single sku into a one-product list for getProductDetails.
     */
    private void getProductDetail(String sku, String productType){
        if (!billingInitialized)
        {
            if (eventHandler != null)
                eventHandler.onBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, new Exception("billingClient not initialized."));
            Log.e(Constants.LOG_TAG, "Failed to query SkuDetailAsync.");
            return;
        }

        Log.e(Constants.LOG_TAG, "getSkuDetail.");
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(productType)
                        .build()
        );

        getProductDetails(productList);
    }

    /**
     * An empty or null list is reported as SERVICE_DISCONNECTED, the same as a missing connection.
     * The answer goes to onProductDetailsResponse.
     */
    private void getProductDetails(ArrayList<QueryProductDetailsParams.Product> productList) {
        if (!billingInitialized || productList == null || productList.size() <= 0) {
            if (eventHandler != null)
                eventHandler.onBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, new Exception("Failed to query SkuDetailsAsync."));
            Log.e(Constants.LOG_TAG, "Failed to query SkuDetailsAsync.");
            return;
        }

        Log.e(Constants.LOG_TAG, "getSkuDetails.");

        QueryProductDetailsParams.Builder skuDetailsRequestBuilder = QueryProductDetailsParams.newBuilder()
                .setProductList(productList);

        billingClient.queryProductDetailsAsync(skuDetailsRequestBuilder.build(), this);
    }

    private void doPurchase(String sku) {
        // A placeholder, read by the final check only when billing is not initialized; that error
        // is then reported with this result's code.
        BillingResult billingResult = new BillingResult();
        Log.e(Constants.LOG_TAG, "start purchase");
        if (billingInitialized) {
            ProductDetails skuDetails = cachedDetails.get(sku);
            // The store answers OK with no details for a product it does not sell.
            if (skuDetails == null) {
                if (eventHandler != null)
                    eventHandler.onBillingError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, new Exception("billing failed"));
                return;
            }
            Log.e(Constants.LOG_TAG, skuDetails.toString());
            BillingFlowParams.ProductDetailsParams productDetailsParams
                    = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails).build();

            List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>();
            paramsList.add(productDetailsParams);

            // Joins userID and pendingOrderID with a hyphen; queryAndConsume splits it back to key
            // recovered purchases by order id.
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(paramsList)
                    .setObfuscatedAccountId(userID + "-" + pendingOrderID)
                    .build();

            Log.e(Constants.LOG_TAG, String.format("start purchase1: %s", userID + "-" + pendingOrderID));
            // Returns once the flow is shown; the purchase outcome itself arrives in
            // onPurchasesUpdated.
            billingResult = billingClient.launchBillingFlow(activityInstance, flowParams);
            Log.e(Constants.LOG_TAG, "start purchase2");
        }
        Log.e(Constants.LOG_TAG, String.format("start purchase3: %d", billingResult.getResponseCode()));
        // ITEM_ALREADY_OWNED produces no error callback here.
        if ((!billingInitialized || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) && billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (eventHandler != null)
                eventHandler.onBillingError(billingResult.getResponseCode(), new Exception("billing failed"));
            Log.e(Constants.LOG_TAG, String.format("Failed to do purchase: %d", billingResult.getResponseCode()));
            return;
        }
    }

    /**
     * Returns every entry with a non-empty string value. This includes the "version" entry written
     * by ClearPrefs, which is not a JSON object, so JSON parsing fails for it in the callers and
     * their catch blocks skip it.
     */
    private HashMap<String, String> GetPrefs(){
        SharedPreferences pref = activityInstance.getSharedPreferences("mahjongsoul", Context.MODE_PRIVATE);
        HashMap<String, String> res = new HashMap<>();
        for (String key : pref.getAll().keySet()) {
            String v = pref.getString(key, "");
            if(v == "") continue;
            res.put(key, v);
            Log.e(Constants.LOG_TAG, String.format("get prefs: %s, value: %s", key,v));
        }
        return res;
    }

    /**
     * Returns the purchaseToken field of the JSON stored under this order id, or an empty string
     * when the entry is missing or unparsable.
     */
    private String GetPurchaseToken(String orderID) {
        SharedPreferences pref = activityInstance.getSharedPreferences("mahjongsoul", Context.MODE_PRIVATE);
        String value = "";
        try {
            value = pref.getString(orderID, "");
        }
        catch (Exception e)
        {
            Log.e(Constants.LOG_TAG, String.format("no such token key when getting: %s", orderID));
            return "";
        }
        if(value.equals("")) return "";

        String token = "";

        try {
            JSONObject data = new JSONObject(value);
            token = data.optString("purchaseToken");
        }
        catch (Exception e)
        {
            Log.e(Constants.LOG_TAG, String.format("token json error: %s", value));
            return "";
        }

        return  token;
    }

    /**
     * Same lookup as GetPurchaseToken, but returns the productId field.
     */
    private String GetSKU(String orderID) {
        SharedPreferences pref = activityInstance.getSharedPreferences("mahjongsoul", Context.MODE_PRIVATE);
        String value = "";
        try {
            value = pref.getString(orderID, "");
        }
        catch (Exception e)
        {
            Log.e(Constants.LOG_TAG, String.format("no such sku key when getting: %s", orderID));
            return "";
        }
        if(value.equals("")) return "";

        String sku = "";

        try {
            JSONObject data = new JSONObject(value);
            sku = data.optString("productId");
        }
        catch (Exception e)
        {
            Log.e(Constants.LOG_TAG, String.format("sku json error: %s", value));
            return "";
        }

        return  sku;
    }

    /**
     * Returns the store's own orderId field, which differs from the caller's order id used as the
     * key.
     */
    private String GetTransactionId(String orderID) {
        SharedPreferences pref = activityInstance.getSharedPreferences("mahjongsoul", Context.MODE_PRIVATE);
        String value = "";
        try {
            value = pref.getString(orderID, "");
        }
        catch (Exception e)
        {
            Log.e(Constants.LOG_TAG, String.format("no such id key when getting: %s", orderID));
            return "";
        }
        if(value.equals("")) return "";

        String transactionId = "";

        try {
            JSONObject data = new JSONObject(value);
            transactionId = data.optString("orderId");
        }
        catch (Exception e)
        {
            Log.e(Constants.LOG_TAG, String.format("id json error: %s", value));
            return "";
        }

        return  transactionId;
    }


    /**
     * A linear scan over all entries. If several entries hold the same token, the last one in
     * HashMap iteration order wins; with no match it returns an empty string.
     */
    private String GetOrderId(String purchaseToken) {
        String orderId = "";

        HashMap<String, String> prevPurchaseData = GetPrefs();
        for (String key : prevPurchaseData.keySet()) {
            Log.e(Constants.LOG_TAG, String.format("stored_data: %s", prevPurchaseData.get(key)));
            try {
                JSONObject json = new JSONObject(prevPurchaseData.get(key));
                String saved_token = json.optString("purchaseToken");
                if(saved_token.equals(purchaseToken))
                    orderId =  key;
            }
            catch (Exception e)
            {
                Log.e(Constants.LOG_TAG, String.format("order json error: %s", prevPurchaseData.get(key)));
            }
        }
        return  orderId;
    }

    /**
     * The old key is removed and the new value put, each with a synchronous commit, so the entry
     * is written before consumePurchase reads it back by order id.
     */
    private void SetPrefs(String orderId, String value){
        SharedPreferences pref = activityInstance.getSharedPreferences("mahjongsoul", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Log.e(Constants.LOG_TAG, String.format("SetPrefs: %s，%s: ", orderId, value));

        try {
            editor.remove(orderId);
            editor.commit();
        }
        catch (Exception e)
        {
            Log.e(Constants.LOG_TAG, String.format("no such key when setting: %s", orderId));
        }

        try {
            editor.putString(orderId, value);
            editor.commit();
        }
        catch (Exception e)
        {
            Log.e(Constants.LOG_TAG, String.format("put string failed: %s, %s", orderId, value));
        }
        Log.e(Constants.LOG_TAG, String.format("SetPrefs result: %s: ", pref.getString(orderId, "")));
    }

    /**
     * Once an entry is removed, queryAndConsume stops replaying it and onConsumeResponse can no
     * longer resolve its token.
     */
    public  void RemovePrefs(String orderId) {
        SharedPreferences pref = activityInstance.getSharedPreferences("mahjongsoul", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Log.e(Constants.LOG_TAG, String.format("deleting prefs: %s", orderId));

        try {
            editor.remove(orderId);
            editor.commit();
        }
        catch (Exception e)
        {
            Log.e(Constants.LOG_TAG, String.format("no such key: %s", orderId));
            return;
        }
    }

    /**
     * When the stored version differs from the argument, every entry is wiped, unconsumed purchase
     * records included, and then the new version is written. A missing version key counts as a
     * mismatch, so the first run always clears.
     */
    public void ClearPrefs(String version)
    {
        SharedPreferences pref = activityInstance.getSharedPreferences("mahjongsoul", Context.MODE_PRIVATE);
        String previousVersion = "";

        try {
            previousVersion = pref.getString("version", "");
        }
        catch (Exception e)
        {
            Log.e(Constants.LOG_TAG, String.format("no such token key when getting: %s", "version"));
        }

        if(!version.equals(previousVersion)) {
            Log.e(Constants.LOG_TAG, "Clearing Prefs");
            SharedPreferences.Editor editor = pref.edit();
            try {
                editor.clear();
                editor.commit();
            } catch (Exception e) {
                Log.e(Constants.LOG_TAG, "clear prefs failed");
            }

            SharedPreferences.Editor editorv = pref.edit();
            try {
                editorv.putString("version", version);
                editorv.commit();
                Log.e(Constants.LOG_TAG, String.format("put version over: ", pref.getString("version", "")));
            } catch (Exception e) {
                Log.e(Constants.LOG_TAG, "put version failed");
            }
        }
    }
}
