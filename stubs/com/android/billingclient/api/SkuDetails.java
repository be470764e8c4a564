/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, not served); see BillingClient.
 */
package com.android.billingclient.api;

import java.util.Locale;

/** A product of the stand-in store, as BillingClient.addProduct gave it. */
public final class SkuDetails {
    private final String sku;
    private final String title;
    private final String description;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String sku, String title, String description, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** The price for display, such as "4.99 EUR". */
    public String getPrice() {
        return String.format(Locale.US, "%.2f %s", priceAmountMicros / 1e6d, priceCurrencyCode);
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails{" + sku + ", " + getPrice() + "}";
    }
}
