// Stand-in for Play Billing's SkuDetailsResponseListener (not served here): answer to a SKU query.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails);
}
