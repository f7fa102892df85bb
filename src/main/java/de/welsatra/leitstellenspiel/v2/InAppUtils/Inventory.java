/*
 * Holds two maps keyed by product id, filled by GoogleBilling and filtered by IabHelper.
 */
package de.welsatra.leitstellenspiel.v2.InAppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The store's details of the asked products and the user's purchases, by product id.
 */
public class Inventory {

    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    List<String> getAllOwnedSkus() {
        // Returns a copy, so callers can erase purchases while looping over it.
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails details) {
        // A second entry for the same product id replaces the first.
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        // A purchase of several products is stored once under each id, so erasing one id leaves it
        // under the others.
        for (String sku : purchase.getSkus())
            mPurchaseMap.put(sku, purchase);
    }

    void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }
}
