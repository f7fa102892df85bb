package de.welsatra.leitstellenspiel.v2.InAppUtils;

import com.android.billingclient.api.BillingResult;

/**
 * Told when the connection to the store is set up, or failed.
 */
public interface OnBillingSetupFinishedListener {
    void onBillingSetupFinished(BillingResult result);
}
