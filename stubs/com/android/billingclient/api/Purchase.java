// Stand-in for Google Play billing (needs the Play Store, not available here).
package com.android.billingclient.api;

import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String json;
    private final String signature;
    private final JSONObject o;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = jsonPurchaseInfo;
        this.signature = signature;
        this.o = new JSONObject(jsonPurchaseInfo);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<String>();
        JSONArray a = o.optJSONArray("productIds");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) skus.add(a.optString(i));
        } else if (o.has("productId")) {
            skus.add(o.optString("productId"));
        }
        return skus;
    }

    /**
     * Reads only the purchaseToken key; the Play Billing library first reads a token key and falls
     * back to purchaseToken.
     */
    public String getPurchaseToken() { return o.optString("purchaseToken"); }
    public String getOrderId() { return o.optString("orderId"); }
    public String getOriginalJson() { return json; }
    public String getSignature() { return signature; }
    public String getDeveloperPayload() { return o.optString("developerPayload"); }

    public int getPurchaseState() {
        switch (o.optInt("purchaseState", 0)) {
            case 0: return PurchaseState.PURCHASED;
            case 4: return PurchaseState.PENDING;
            default: return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    @Override public boolean equals(Object other) {
        return other instanceof Purchase && json.equals(((Purchase) other).json)
                && String.valueOf(signature).equals(String.valueOf(((Purchase) other).signature));
    }

    @Override public int hashCode() { return json.hashCode(); }

    @Override public String toString() { return "Purchase. Json: " + json; }
}
