/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, not served); see BillingClient.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
