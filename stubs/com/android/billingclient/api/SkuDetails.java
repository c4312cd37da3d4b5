// Stand-in for Play Billing's SkuDetails (not served here): just the sku.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    /**
     * Play Billing expects JSON here.
     */
    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
