// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (not served here): answer to an acknowledge.
package com.android.billingclient.api;

public interface b_2 {
    void a(g_2 result);
}
