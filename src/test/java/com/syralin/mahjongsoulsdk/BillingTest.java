/*
 * Drives MainActivity's billing under Robolectric against the test BillingClient, checking what
 * reaches the game through GameMessages and what lands in the "mahjongsoul" preferences. Each test
 * starts a fresh activity and sets the client's next purchase state when the buyer should pay. It
 * then calls the game-facing purchase methods and waits on the main Looper for the answers. Stored
 * entries are keyed by the game's order id, such as A17, next to one "version" entry.
 */
package com.syralin.mahjongsoulsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * The tests expect the billing code to keep its orders in this file; reading it through the
     * application sees the activity's writes.
     */
    private static SharedPreferences store() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mahjongsoul", Context.MODE_PRIVATE);
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startConnectsBillingAndWipesAStoreOfAnotherVersion() {
        // commit() writes at once, so the old store exists before the activity starts and reads
        // it.
        store().edit().putString("version", "1").putString("A1", "{}").commit();
        start();
        // Code 0 is the OK that the client's startConnection always answers with.
        assertEquals("Billing initialized. code 0", GameMessages.awaitSent("Debugger", 1));
        assertFalse(store().contains("A1"));
        assertEquals("2", store().getString("version", ""));
    }

    @Test
    public void startKeepsAStoreOfVersionTwo() {
        store().edit().putString("version", "2").putString("A1", "{}").commit();
        start();
        assertTrue(store().contains("A1"));
    }

    @Test
    public void paidPurchaseIsStoredUnderTheOrderConsumedAndReported() throws Exception {
        MainActivity activity = start();
        // Without this call the client answers the billing flow with USER_CANCELED and no
        // purchase.
        BillingProcessor.billingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        activity.doPurchase("gem_60", "A17", "42");
        JSONObject sent = new JSONObject(GameMessages.awaitSent("OnPaySuccess", 1));
        JSONObject stored = new JSONObject(store().getString("A17", ""));
        // The game's success message carries the store's token and order id under its own key
        // names, and the game's order id, here A17, under order_id.
        assertEquals(stored.getString("purchaseToken"), sent.getString("purchase_token"));
        assertEquals(stored.getString("orderId"), sent.getString("transaction_id"));
        assertEquals("A17", sent.getString("order_id"));
        assertEquals("gem_60", stored.getString("productId"));
    }

    @Test
    public void unpaidPurchaseIsReportedAsError() {
        start().doPurchase("gem_60", "A17", "42");
        // 1 is USER_CANCELED, the client's answer when no purchase state was set.
        assertEquals("1", GameMessages.awaitSent("OnPayError", 1));
        assertFalse(store().contains("A17"));
    }

    @Test
    public void purchaseOfAProductTheStoreDoesNotSellIsReportedAsUnavailable() {
        MainActivity activity = start();
        // Waiting for setup makes the purchase run on a connected client.
        GameMessages.awaitSent("Debugger", 1);
        activity.doPurchase("gem_none", "A17", "42");
        // The store's answer for an id it does not sell: OK with no details.
        activity.processor.onProductDetailsResponse(new BillingResult(), new ArrayList<>());
        // sent() does not run the Looper, so the error must already be sent from inside the
        // callback above; 4 is ITEM_UNAVAILABLE.
        assertEquals("4", GameMessages.sent("OnPayError").get(0));
    }

    @Test
    public void purchaseWhileDisconnectedFailsAndBillingReconnects() {
        MainActivity activity = start();
        GameMessages.awaitSent("Debugger", 1);
        // Calls the disconnect callback directly, because the test client never calls it.
        activity.processor.onBillingServiceDisconnected();
        activity.doPurchase("gem_60", "A17", "42");
        // -1 is SERVICE_DISCONNECTED; a second setup message proves the processor connected again.
        assertEquals("-1", GameMessages.awaitSent("OnPayError", 1));
        assertEquals("Billing initialized. code 0", GameMessages.awaitSent("Debugger", 2));
    }

    @Test
    public void checkReportsAStoredOrderUntilItIsFinished() {
        MainActivity activity = start();
        BillingProcessor.billingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        activity.doPurchase("gem_60", "A17", "42");
        String paid = GameMessages.awaitSent("OnPaySuccess", 1);
        // A stored, unfinished order is sent again, with exactly the payload of the first success.
        activity.doCheckPurchase();
        assertEquals(paid, GameMessages.awaitSent("OnPaySuccess", 2));
        // The test waits for this log line as the sign that the check has read every entry.
        GameMessages.await(Constants.LOG_TAG, "check prev order error", 1);

        activity.doFinishPurchase("A17");
        activity.doCheckPurchase();
        // The version entry is the only one left; it is the last the check reads.
        GameMessages.await(Constants.LOG_TAG, "check prev order error", 2);
        // No third success: after doFinishPurchase, A17 is gone from the store.
        assertEquals(2, GameMessages.sent("OnPaySuccess").size());
    }

    @Test
    public void checkSavesAPendingPurchaseUnderItsAccountOrderWithoutConsuming() {
        MainActivity activity = start();
        BillingProcessor.billingClient.setNextPurchaseState(Purchase.PurchaseState.PENDING);
        activity.doPurchase("gem_60", "B5", "42");
        activity.doCheckPurchase();
        // This log shows the check has seen the client's one owned purchase, the pending one.
        GameMessages.await(Constants.LOG_TAG, "Purchases Count: 1", 1);
        assertTrue(store().getString("B5", "").contains("\"purchaseState\":2"));
        // A PENDING purchase is stored with purchaseState 2 but is neither consumed nor reported
        // as paid.
        assertTrue(GameMessages.logged(Constants.LOG_TAG, "Consume Failed").isEmpty());
        assertTrue(GameMessages.sent("OnPaySuccess").isEmpty());
    }
}
