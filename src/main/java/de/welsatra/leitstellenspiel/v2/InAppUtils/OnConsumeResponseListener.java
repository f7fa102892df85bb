package de.welsatra.leitstellenspiel.v2.InAppUtils;

import com.android.billingclient.api.BillingResult;

/**
 * Told when the store consumed a purchase, or could not.
 */
public interface OnConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
