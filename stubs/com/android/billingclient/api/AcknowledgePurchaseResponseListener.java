// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (not served here): answer to an acknowledge.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
