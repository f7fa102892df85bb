package de.welsatra.leitstellenspiel.v2.InAppUtils;

import org.json.JSONException;

/**
 * A store product, as the older coin screen and the newer ones both read it.
 */
public class SkuDetails extends com.android.billingclient.api.SkuDetails {

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        super(jsonSkuDetails);
    }
}
