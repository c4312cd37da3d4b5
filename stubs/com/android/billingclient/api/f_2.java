// Stand-in for Play Billing's BillingFlowParams (not served here): holds the SkuDetails to buy.
package com.android.billingclient.api;

public class f_2 {
    final SkuDetails skuDetails;

    private f_2(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder b(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public f_2 a() {
            return new f_2(skuDetails);
        }
    }
}
