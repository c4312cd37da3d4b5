// Stand-in for Play Billing's BillingClient (not served here): connects and answers on the main looper; unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    /** The response codes a BillingResult carries. */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<Purchase> staged = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Tests only: a purchase already owned (as if bought earlier); found on query. */
    public static synchronized void addPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    /** Tests only: what the next launched flow for that purchase's sku delivers. */
    public static synchronized void stagePurchase(Purchase purchase) {
        staged.add(purchase);
    }

    /** Tests only: back to an empty, unpaid store. */
    public static synchronized void reset() {
        owned.clear();
        staged.clear();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always reports OK at once; onBillingServiceDisconnected never comes.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * No purchase screen is shown: a staged purchase for the sku is bought, an owned sku gives
     * ITEM_ALREADY_OWNED, anything else gives USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        Purchase bought;
        boolean owns;
        synchronized (BillingClient.class) {
            bought = find(staged, sku);
            owns = find(owned, sku) != null;
            if (bought != null) {
                staged.remove(bought);
                owned.add(bought);
            }
        }
        post(() -> {
            if (bought != null) {
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(bought));
            } else if (owns) {
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "already owned"), null);
            } else {
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * The type is ignored, so owned purchases of every type come back.
     */
    public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        List<Purchase> list;
        synchronized (BillingClient.class) {
            list = new ArrayList<>(owned);
        }
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), list));
    }

    /**
     * Every requested sku gets details; Play Billing leaves out unknown ones.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            list.add(new SkuDetails(sku));
        }
        post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        boolean found = false;
        synchronized (BillingClient.class) {
            for (Purchase p : owned) {
                if (p.getPurchaseToken().equals(params.token)) {
                    p.acknowledged = true;
                    found = true;
                }
            }
        }
        BillingResult result = found ? new BillingResult(BillingResponseCode.OK, "") : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned");
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private static Purchase find(List<Purchase> list, String sku) {
        for (Purchase p : list) {
            if (p.getSkus().contains(sku)) {
                return p;
            }
        }
        return null;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No check; Play Billing's build throws when no purchases listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
