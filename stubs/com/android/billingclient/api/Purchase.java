// Stand-in for Play Billing's Purchase (not served here): one sku, a token and an acknowledged flag.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String sku;
    private final String token;
    volatile boolean acknowledged;

    /**
     * Play Billing builds a Purchase from its JSON purchase data and signature instead.
     */
    public Purchase(String sku, String token, boolean acknowledged) {
        this.sku = sku;
        this.token = token;
        this.acknowledged = acknowledged;
    }

    public List<String> getSkus() {
        return Collections.singletonList(sku);
    }

    public String getPurchaseToken() {
        return token;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
