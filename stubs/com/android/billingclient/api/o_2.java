// Stand-in for Play Billing's SkuDetailsResponseListener (not served here): answer to a SKU query.
package com.android.billingclient.api;

import java.util.List;

public interface o_2 {
    void b(g_2 result, List<SkuDetails> skuDetails);
}
