// Stand-in for Play Billing's SkuDetailsParams (not served here): the SKUs to query.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class n_2 {
    final List<String> skus;

    private n_2(List<String> skus) {
        this.skus = skus;
    }

    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private List<String> skus = new ArrayList<>();

        public a_2 c(String type) {
            return this;
        }

        public a_2 b(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public n_2 a() {
            return new n_2(skus);
        }
    }
}
