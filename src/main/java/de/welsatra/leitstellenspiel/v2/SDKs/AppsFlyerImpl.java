/*
 * Turns a store product's details into one AppsFlyer purchase event with the revenue in whole
 * currency units, the currency code and the product id, and logs it through the shared
 * AppsFlyerLib instance.
 */
package de.welsatra.leitstellenspiel.v2.SDKs;

import android.content.Context;

import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports validated purchases to AppsFlyer.
 */
public class AppsFlyerImpl {

    /**
     * Without details there is nothing to report.
     */
    public static void trackPurchase(Context context, SkuDetails details) {
        if (details == null)
            return;

        Map<String, Object> values = new HashMap<>();
        // Store prices come in micros, millionths of a unit, so 990000 micros give 0.99. Dividing
        // by a double keeps the fraction that integer division would drop.
        values.put(AFInAppEventParameterName.REVENUE, details.getPriceAmountMicros() / 1000000.0);
        values.put(AFInAppEventParameterName.CURRENCY, details.getPriceCurrencyCode());
        values.put(AFInAppEventParameterName.CONTENT_ID, details.getSku());
        AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.PURCHASE, values);
    }
}
