// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing), which is not
// served from Maven Central. Only the members the app calls. No store is reachable: purchases are
// never made here; only a test may put one in place (BillingClient.setTestPurchase).
package com.android.billingclient.api;

public final class ConsumeParams {
    private String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            ConsumeParams params = new ConsumeParams();
            params.purchaseToken = purchaseToken;
            return params;
        }
    }
}
