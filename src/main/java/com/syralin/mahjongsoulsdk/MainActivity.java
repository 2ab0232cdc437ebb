/*
 * A Unity activity that owns a BillingProcessor and an IconManager, both set up in onCreate before
 * any other method can use them. Its public methods start purchases, icon changes, device-id reads
 * and the store page. Billing callbacks go back to Unity as messages to the "AndroidBridge"
 * object.
 */
package com.syralin.mahjongsoulsdk;

import android.content.Intent;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.UUID;

public class MainActivity extends UnityPlayerActivity implements IBillingHandler {

    BillingProcessor processor;
    IconManager iconManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        processor = new BillingProcessor();
        processor.Initialize(this, this);

        iconManager = new IconManager();
        iconManager.Initialize(this);
    }

    public void GetUniqueID() {

        // Widevine DRM scheme UUID
        UUID wvuuid = new UUID(0xedef8ba979d64aceL, 0xa3c827dcd51d21edL);

        try {
            MediaDrm drm = new MediaDrm(wvuuid);
            byte[] wvID = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            drm.release();
            // Arrays.toString sends the bytes as signed decimals in brackets, such as "[12, -3,
            // ...]".
            CallUnityMethod("UniqueID", Arrays.toString(wvID));

        } catch (Exception e) {
            //Widevine is not supported.
        }
    }

    public void GetCurIcon(String iconConfigs) {
        CallUnityMethod("CurIcon", iconManager.GetCurrentIcon(iconConfigs));
    }

    public void SetIcon(String iconName, boolean killApp) {
        iconManager.ChangeIcon(iconName, killApp);
    }

    /**
     * Results arrive later through onProductPurchased or onBillingError.
     */
    public void doPurchase(String sku, String orderId, String userId) {
        processor.purchase(sku, orderId, userId);
    }

    /**
     * Until this is called for an order, doCheckPurchase keeps reporting that order's stored
     * purchase.
     */
    public void doFinishPurchase(String orderId) {
        processor.RemovePrefs(orderId);
    }

    public void doCheckPurchase() {
        Log.e(Constants.LOG_TAG, "doCheckPurchase");
        processor.queryAndConsumeAsync();
    }

    public void RequestStoreReview(){
        final String APP_PACKAGE_NAME = getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + APP_PACKAGE_NAME));
        // resolveActivity returns null when no app handles the URI, so startActivity only runs
        // when a handler exists.
        if (marketIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(marketIntent);
        }
        else {
            marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PACKAGE_NAME));
            if (marketIntent.resolveActivity(getPackageManager()) != null) {
                //fall back to the web store page
                startActivity(marketIntent);
            }
        }
    }

    @Override
    public void onBillingInitialized(boolean success, int errorCode) {
        // Only the code is sent; the success flag is dropped.
        CallUnityMethod("Debugger", String.format("Billing initialized. code %d", errorCode));
    }

    @Override
    public void onProductPurchased(String productId, String purchaseToken, String transactionId, String orderId) {
        // The product id is not sent; the three values are placed into hand-built JSON text.
        CallUnityMethod("OnPaySuccess", String.format("{\"purchase_token\":\"%s\",\"transaction_id\":\"%s\",\"order_id\":\"%s\"}", purchaseToken, transactionId, orderId));
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Only the numeric code reaches Unity; the Throwable is dropped.
        CallUnityMethod("OnPayError", Integer.toString(errorCode));
    }
    private void CallUnityMethod(String methodName, String params) {
        // Sends a string to the named method on Unity's "AndroidBridge" GameObject.
        UnityPlayer.UnitySendMessage("AndroidBridge", methodName, params);
    }
}
