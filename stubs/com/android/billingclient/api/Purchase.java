/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, not served); see BillingClient.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** A purchase that the stand-in store has approved and that the player owns until consumed. */
public final class Purchase {
    private final String purchaseToken;
    private final ArrayList<String> skus;

    Purchase(String purchaseToken, List<String> skus) {
        this.purchaseToken = purchaseToken;
        this.skus = new ArrayList<>(skus);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(skus);
    }

    @Override
    public String toString() {
        return "Purchase{token=" + purchaseToken + ", skus=" + skus + "}";
    }
}
