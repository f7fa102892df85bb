// Stand-in for Google Play billing (needs the Play Store, not available here).
// Answers from BillingClient.store (an UnpaidStore); tests in this package may replace it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The store answering all calls; a test in this package may replace it. */
    static Store store = new UnpaidStore();

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, whereas the real builder needs it to reach the Play billing
     * service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private BillingResult state() {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * Unlike the real client, which binds to the Play Store service and can fail, this always
     * becomes ready and reports OK.
     */
    public void startConnection(final BillingClientStateListener l) {
        ready = true;
        post(new Runnable() {
            @Override public void run() { l.onBillingSetupFinished(result(BillingResponseCode.OK)); }
        });
    }

    public boolean isReady() { return ready; }

    public void endConnection() { ready = false; }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final BillingResult r = state();
        final List<SkuDetails> list = ready ? store.skuDetails(params.getSkusList()) : new ArrayList<SkuDetails>();
        post(new Runnable() {
            @Override public void run() { l.onSkuDetailsResponse(r, list); }
        });
    }

    /**
     * skuType is ignored here, so every stored purchase is returned; the real client returns only
     * purchases of that type.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener l) {
        final BillingResult r = state();
        final List<Purchase> list = ready ? store.purchases() : new ArrayList<Purchase>();
        post(new Runnable() {
            @Override public void run() { l.onQueryPurchasesResponse(r, list); }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return ready ? store.launch(activity, params, listener) : state();
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
        final BillingResult r = ready ? store.consume(params.getPurchaseToken()) : state();
        post(new Runnable() {
            @Override public void run() { l.onConsumeResponse(r, params.getPurchaseToken()); }
        });
    }
}
