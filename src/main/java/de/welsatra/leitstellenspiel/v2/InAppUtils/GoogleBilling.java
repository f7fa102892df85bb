/*
 * Wraps one Play billing client and turns its asynchronous answers into calls on four listeners
 * that are fixed at construction. startConnection opens the connection and hands its result to the
 * setup listener; queries, flows and consumes all go through that same client. queryInventory
 * chains two requests, product details first and then the user's in-app purchases, and collects
 * both into one Inventory that is delivered once. Purchase updates reach the purchases listener
 * through onPurchasesUpdated, and so do flows that fail to launch.
 */
package de.welsatra.leitstellenspiel.v2.InAppUtils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The coin screens' connection to Google Play billing. Every answer reaches the listeners given at
 * construction, on the main thread.
 */
public class GoogleBilling implements PurchasesUpdatedListener {

    private static final String TAG = "GoogleBilling";

    /**
     * One client per instance, owned here and ended by dispose.
     */
    private final BillingClient mBillingClient;
    private final OnPurchasesUpdatedListener mPurchasesUpdatedListener;
    private final OnBillingSetupFinishedListener mSetupFinishedListener;
    private final OnQueryInventoryFinishedListener mQueryInventoryFinishedListener;
    private final OnConsumeResponseListener mConsumeResponseListener;

    public GoogleBilling(Context context, OnPurchasesUpdatedListener purchasesUpdatedListener,
                         OnBillingSetupFinishedListener setupFinishedListener,
                         OnQueryInventoryFinishedListener queryInventoryFinishedListener,
                         OnConsumeResponseListener consumeResponseListener) {
        mPurchasesUpdatedListener = purchasesUpdatedListener;
        mSetupFinishedListener = setupFinishedListener;
        mQueryInventoryFinishedListener = queryInventoryFinishedListener;
        mConsumeResponseListener = consumeResponseListener;
        // Built last, with this object as the purchase listener, so onPurchasesUpdated receives
        // every update the store pushes; enablePendingPurchases is required by the billing library
        // before build.
        mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    public void startConnection() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The setup result is passed on unchanged, whether it is OK or not.
                mSetupFinishedListener.onBillingSetupFinished(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged and nothing reconnects here, so startConnection has
                // to be called again before the client serves requests.
                Log.d(TAG, "Billing service disconnected");
            }
        });
    }

    /**
     * Asks the store for the products' details and the user's purchases.
     */
    public void queryInventory(Map<String, ServerProduct> products) {
        // Only the map's keys, the store product ids, are asked for; the ServerProduct values play
        // no part in the query.
        queryInventory(new ArrayList<>(products.keySet()));
    }

    void queryInventory(List<String> skus) {
        // Only in-app products are asked for, not subscriptions.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.INAPP).build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<com.android.billingclient.api.SkuDetails> details) {
                final Inventory inventory = new Inventory();
                // When the detail request fails, the empty inventory is reported with success
                // false and purchases are not queried at all.
                if (!isOk(result)) {
                    mQueryInventoryFinishedListener.queryInventoryFinished(inventory, false);
                    return;
                }
                // A detail that fails to parse ends the loop, but the ones parsed before it stay
                // and the purchase query still runs. For three details whose second is broken, the
                // inventory holds only the first.
                try {
                    for (com.android.billingclient.api.SkuDetails d : details)
                        inventory.addSkuDetails(new SkuDetails(d.getOriginalJson()));
                } catch (Exception e) {
                    Log.e(TAG, "Broken product details", e);
                }
                // Purchases are queried only after the details have arrived, so the listener gets
                // a single inventory holding both.
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
                        try {
                            for (com.android.billingclient.api.Purchase p : purchases)
                                inventory.addPurchase(new Purchase(p.getOriginalJson(), p.getSignature()));
                        } catch (Exception e) {
                            Log.e(TAG, "Broken purchase", e);
                        }
                        // Success reflects only the purchase query, since the detail query was
                        // already OK; a failed purchase query still delivers the details it
                        // collected.
                        mQueryInventoryFinishedListener.queryInventoryFinished(inventory, isOk(result));
                    }
                });
            }
        });
    }

    /**
     * A flow the store cannot start is reported like a purchase that ended without one.
     */
    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Returns as soon as the flow is launched or refused; the purchase outcome arrives later
        // through onPurchasesUpdated.
        BillingResult result = mBillingClient.launchBillingFlow(activity, params);
        // The refusing result goes on with a null purchase list, so purchase listeners must accept
        // null.
        if (!isOk(result))
            onPurchasesUpdated(result, null);
    }

    public void consumeAsync(ConsumeParams params) {
        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                // The token tells the listener which purchase the answer belongs to.
                mConsumeResponseListener.onConsumeResponse(result, purchaseToken);
            }
        });
    }

    public void dispose() {
        // A client whose connection was ended cannot be reconnected, so this object should not be
        // used again.
        mBillingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
        // Store-pushed updates and refused launches both end here, unchanged.
        mPurchasesUpdatedListener.onPurchasesUpdated(result, purchases);
    }

    private static boolean isOk(BillingResult result) {
        // Any other code, such as USER_CANCELED, counts as a failure.
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }
}
