package de.welsatra.leitstellenspiel.v2.InAppUtils;

import org.json.JSONException;

/**
 * A purchase of one product, with the older screen's names for its product and token.
 */
public class Purchase extends com.android.billingclient.api.Purchase {

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        super(jsonPurchaseInfo, signature);
    }

    public String getSku() {
        return getSkus().isEmpty() ? null : getSkus().get(0);
    }

    public String getToken() {
        return getPurchaseToken();
    }
}
