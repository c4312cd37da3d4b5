// Stand-in for Play Billing's PurchasesResponseListener (not served here): answer to a purchases query.
package com.android.billingclient.api;

import java.util.List;

public interface l_2 {
    void a(g_2 result, List<Purchase> purchases);
}
