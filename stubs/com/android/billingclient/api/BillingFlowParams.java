// Stand-in for Google Play billing (needs the Play Store, not available here).
package com.android.billingclient.api;

public final class BillingFlowParams {
    private SkuDetails skuDetails;
    private boolean offerPersonalized;

    public SkuDetails getSkuDetails() { return skuDetails; }
    public boolean isOfferPersonalized() { return offerPersonalized; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private SkuDetails skuDetails;
        private boolean offerPersonalized;
        public Builder setSkuDetails(SkuDetails d) { skuDetails = d; return this; }
        public Builder setIsOfferPersonalized(boolean b) { offerPersonalized = b; return this; }
        /**
         * Builds with a null SkuDetails when none was set; the Play Billing library throws
         * IllegalArgumentException instead.
         */
        public BillingFlowParams build() {
            BillingFlowParams p = new BillingFlowParams();
            p.skuDetails = skuDetails;
            p.offerPersonalized = offerPersonalized;
            return p;
        }
    }
}
