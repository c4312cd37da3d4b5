// Stand-in for Play Billing's BillingClient (not served here): connects and answers on the main looper; unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class c_2 {
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<Purchase> staged = new ArrayList<>();

    private final m_2 purchasesListener;
    private volatile boolean ready;

    private c_2(m_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder e(Context context) {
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

    public boolean c() {
        return ready;
    }

    public void h(e_2 listener) {
        ready = true;
        post(() -> listener.e(new g_2(0, "")));
    }

    public void b() {
        ready = false;
    }

    public g_2 d(Activity activity, f_2 params) {
        String sku = params.skuDetails.a();
        Purchase bought;
        boolean owns;
        synchronized (c_2.class) {
            bought = find(staged, sku);
            owns = find(owned, sku) != null;
            if (bought != null) {
                staged.remove(bought);
                owned.add(bought);
            }
        }
        post(() -> {
            if (bought != null) {
                purchasesListener.c(new g_2(0, ""), Collections.singletonList(bought));
            } else if (owns) {
                purchasesListener.c(new g_2(7, "already owned"), null);
            } else {
                purchasesListener.c(new g_2(1, "cancelled"), null);
            }
        });
        return new g_2(0, "");
    }

    public void f(String type, l_2 listener) {
        List<Purchase> list;
        synchronized (c_2.class) {
            list = new ArrayList<>(owned);
        }
        post(() -> listener.a(new g_2(0, ""), list));
    }

    public void g(n_2 params, o_2 listener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            list.add(new SkuDetails(sku));
        }
        post(() -> listener.b(new g_2(0, ""), list));
    }

    public void a(a_2 params, b_2 listener) {
        boolean found = false;
        synchronized (c_2.class) {
            for (Purchase p : owned) {
                if (p.getPurchaseToken().equals(params.token)) {
                    p.acknowledged = true;
                    found = true;
                }
            }
        }
        g_2 result = found ? new g_2(0, "") : new g_2(8, "not owned");
        post(() -> listener.a(result));
    }

    private static Purchase find(List<Purchase> list, String sku) {
        for (Purchase p : list) {
            if (p.d().contains(sku)) {
                return p;
            }
        }
        return null;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class Builder {
        private m_2 listener;

        public Builder c(m_2 listener) {
            this.listener = listener;
            return this;
        }

        public Builder b() {
            return this;
        }

        public c_2 a() {
            return new c_2(listener);
        }
    }
}
