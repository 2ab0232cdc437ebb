/*
 * Holds the log tag and the Play Billing product type strings.
 */
package com.syralin.mahjongsoulsdk;

public class Constants {

    public static final String LOG_TAG = "catfood_android";

    public static final String PRODUCT_TYPE_MANAGED = "inapp";
    public static final String PRODUCT_TYPE_SUBSCRIPTION = "subs";

}
