/*
 * A billing Store test double that the code under test reaches through BillingClient's static
 * store field. It records what that code asks for: the SKUs launched, the tokens consumed and how
 * many detail queries were made. owned is the test's own list of purchases. Product details always
 * come from an UnpaidStore. In unpaid mode a launch is handed to that store, and in paid mode a
 * launch adds a purchase and reports it as OK. restore puts a fresh UnpaidStore in place, so each
 * test calls it when it ends.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import de.welsatra.leitstellenspiel.v2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test side only: a store that owns what the test gives it and, when paid, sells what is bought
 * (with a signature that is none). restore() puts the unpaid store back.
 */
public final class TestStore implements Store {
    public final List<Purchase> owned = new ArrayList<>();
    public final List<String> launched = new ArrayList<>(), consumed = new ArrayList<>();
    public int queries;
    private final boolean paid;
    private final UnpaidStore unpaid = new UnpaidStore();

    private TestStore(boolean paid) { this.paid = paid; }

    public static TestStore install(boolean paid) {
        TestStore s = new TestStore(paid);
        BillingClient.store = s;
        return s;
    }

    /**
     * Installs a new UnpaidStore rather than the instance held by any TestStore.
     */
    public static void restore() { BillingClient.store = new UnpaidStore(); }

    public Purchase purchase(String sku) throws Exception {
        // The token and order id follow from the SKU, so "coins_200" gets token "token-coins_200",
        // which is the value the tests expect in consumed. A purchaseState of 0 marks it as
        // purchased, and the signature is a fixed string.
        String json = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku)
                .put("orderId", "order-" + sku).put("purchaseState", 0).toString();
        return new Purchase(json, "bm8gc2lnbmF0dXJl");
    }

    @Override public List<SkuDetails> skuDetails(List<String> skus) {
        // Counted so that tests can wait until the code under test has asked for details.
        queries++;
        return unpaid.skuDetails(skus);
    }

    /**
     * Returns a copy, so later changes to owned do not alter a list already handed out.
     */
    @Override public List<Purchase> purchases() { return new ArrayList<>(owned); }

    @Override public BillingResult launch(Activity a, BillingFlowParams p, final PurchasesUpdatedListener l) {
        // Recorded before the mode check, so launched also lists attempts made in unpaid mode.
        launched.add(p.getSkuDetails().getSku());
        if (!paid) return unpaid.launch(a, p, l);
        try {
            final Purchase bought = purchase(p.getSkuDetails().getSku());
            owned.add(bought);
            // The listener is called later through BillingClient.post, not inline, so launch
            // returns its OK result first.
            BillingClient.post(() -> l.onPurchasesUpdated(BillingClient.result(BillingClient.BillingResponseCode.OK),
                    Collections.singletonList(bought)));
        } catch (Exception e) {
            // The checked exception from building the JSON is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return BillingClient.result(BillingClient.BillingResponseCode.OK);
    }

    @Override public BillingResult consume(String token) {
        // Removes every purchase with that token. A second consume of the same token gets
        // ITEM_NOT_OWNED and is not recorded.
        boolean had = owned.removeIf(p -> p.getPurchaseToken().equals(token));
        if (had) consumed.add(token);
        return BillingClient.result(had ? BillingClient.BillingResponseCode.OK : BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
    }

    /** Stores the user id as the game page's "user_id" event does. */
    public static void userId(long id) {
        Context c = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the id is present before an
        // activity under test reads it.
        c.getSharedPreferences(c.getString(R.string.main_sharedpref), 0).edit().putLong("user_id", id).commit();
    }
}
