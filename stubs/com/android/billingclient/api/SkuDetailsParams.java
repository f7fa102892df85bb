// Stand-in for Google Play billing (needs the Play Store, not available here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    private List<String> skus = new ArrayList<String>();
    private String skuType;

    public List<String> getSkusList() { return skus; }
    public String getSkuType() { return skuType; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<String> skus = new ArrayList<String>();
        private String skuType;
        public Builder setSkusList(List<String> list) { skus = new ArrayList<String>(list); return this; }
        public Builder setType(String type) { skuType = type; return this; }
        /**
         * Builds with no type or SKU list set; the Play Billing library throws
         * IllegalArgumentException then.
         */
        public SkuDetailsParams build() {
            SkuDetailsParams p = new SkuDetailsParams();
            p.skus = new ArrayList<String>(skus);
            p.skuType = skuType;
            return p;
        }
    }
}
