// Stand-in for Google Play billing (needs the Play Store, not available here).
// Answers as a store for a user who has paid nothing.
package com.android.billingclient.api;

import android.app.Activity;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;

class UnpaidStore implements Store {
    private Map<String, SkuDetails> catalogue;

    private synchronized Map<String, SkuDetails> catalogue() {
        if (catalogue == null) {
            catalogue = new LinkedHashMap<String, SkuDetails>();
            try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                JSONArray a = new JSONArray(out.toString("UTF-8"));
                for (int i = 0; i < a.length(); i++) {
                    SkuDetails d = new SkuDetails(a.getJSONObject(i).toString());
                    catalogue.put(d.getSku(), d);
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read catalogue.json", e);
            }
        }
        return catalogue;
    }

    @Override public List<SkuDetails> skuDetails(List<String> skus) {
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (String s : skus) {
            SkuDetails d = catalogue().get(s);
            if (d != null) found.add(d);
        }
        return found;
    }

    @Override public List<Purchase> purchases() {
        return new ArrayList<Purchase>();
    }

    /**
     * Every flow ends in USER_CANCELED, posted later to the listener, while the call itself
     * returns OK, so no purchase is ever made; Play Billing shows a purchase screen first.
     */
    @Override public BillingResult launch(Activity a, BillingFlowParams p, final PurchasesUpdatedListener l) {
        if (l != null) {
            BillingClient.post(new Runnable() {
                @Override public void run() {
                    l.onPurchasesUpdated(BillingClient.result(BillingClient.BillingResponseCode.USER_CANCELED), null);
                }
            });
        }
        return BillingClient.result(BillingClient.BillingResponseCode.OK);
    }

    @Override public BillingResult consume(String token) {
        return BillingClient.result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
    }
}
