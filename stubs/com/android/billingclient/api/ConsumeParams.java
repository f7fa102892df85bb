// Stand-in for Google Play billing (needs the Play Store, not available here).
package com.android.billingclient.api;

public final class ConsumeParams {
    private String purchaseToken;

    public String getPurchaseToken() { return purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String purchaseToken;
        public Builder setPurchaseToken(String token) { purchaseToken = token; return this; }
        /**
         * Builds with a null token when none was set; the Play Billing library throws
         * IllegalArgumentException instead.
         */
        public ConsumeParams build() {
            ConsumeParams p = new ConsumeParams();
            p.purchaseToken = purchaseToken;
            return p;
        }
    }
}
