// Stand-in for Play Billing's PurchasesUpdatedListener (not served here): end of a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface m_2 {
    void c(g_2 result, List<Purchase> purchases);
}
