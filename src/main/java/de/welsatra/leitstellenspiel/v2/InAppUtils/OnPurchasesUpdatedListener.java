package de.welsatra.leitstellenspiel.v2.InAppUtils;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Told of purchases the store reports, or of a purchase flow that ended without one.
 */
public interface OnPurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
