// Stand-in for Play Billing's BillingClientStateListener (not served here): setup finished / disconnected.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
