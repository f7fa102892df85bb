// Stand-in for Google Play billing (needs the Play Store, not available here).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String json;
    private final JSONObject o;

    /**
     * Accepts JSON with an empty productId or type; the Play Billing library throws
     * IllegalArgumentException for either.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = jsonSkuDetails;
        o = new JSONObject(jsonSkuDetails);
    }

    public String getSku() { return o.optString("productId"); }
    public String getType() { return o.optString("type"); }
    public String getTitle() { return o.optString("title"); }
    public String getDescription() { return o.optString("description"); }
    public String getPrice() { return o.optString("price"); }
    public long getPriceAmountMicros() { return o.optLong("price_amount_micros"); }
    public String getPriceCurrencyCode() { return o.optString("price_currency_code"); }
    public String getOriginalJson() { return json; }

    @Override public boolean equals(Object other) {
        return other instanceof SkuDetails && json.equals(((SkuDetails) other).json);
    }

    @Override public int hashCode() { return json.hashCode(); }

    @Override public String toString() { return "SkuDetails: " + json; }
}
