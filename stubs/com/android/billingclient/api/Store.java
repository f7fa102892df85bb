// Stand-in for Google Play billing (needs the Play Store, not available here).
// The seam a test (same package) can replace via BillingClient.store to make the store "paid".
package com.android.billingclient.api;

import android.app.Activity;
import java.util.List;

interface Store {
    List<SkuDetails> skuDetails(List<String> skus);
    List<Purchase> purchases();
    /** Decides the flow's result and tells the listener. */
    BillingResult launch(Activity a, BillingFlowParams p, PurchasesUpdatedListener l);
    BillingResult consume(String token);
}
