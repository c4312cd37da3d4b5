// Stand-in for Play Billing's BillingClientStateListener (not served here): setup finished / disconnected.
package com.android.billingclient.api;

public interface e_2 {
    void e(g_2 result);

    void d();
}
