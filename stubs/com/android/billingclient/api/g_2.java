// Stand-in for Play Billing's BillingResult (not served here): response code and debug message.
package com.android.billingclient.api;

public class g_2 {
    private final int code;
    private final String message;

    public g_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int b() {
        return code;
    }

    public String a() {
        return message;
    }
}
