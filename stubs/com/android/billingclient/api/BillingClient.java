/*
 * Stand-in for Google Play Billing's BillingClient (not served), with one store per process that
 * answers unpaid. Products exist only once a test's or the example's call has added them with
 * addProduct, nothing is owned at first, and a purchase flow ends USER_CANCELED unless a test's own
 * call has approved it with approveNextPurchase. The result of a purchase flow arrives later on
 * the main looper, as from a real store; the other answers come at once, on the caller's thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextPurchaseApproved = false;

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** For tests and the example: puts a product in the store's catalogue. */
    public static synchronized void addProduct(String sku, String title, String description, long priceAmountMicros, String currencyCode) {
        catalogue.put(sku, new SkuDetails(sku, title, description, priceAmountMicros, currencyCode));
    }

    /** For tests only: the next purchase flow is paid for. */
    public static synchronized void approveNextPurchase() {
        nextPurchaseApproved = true;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    /**
     * The context is ignored here, and no connection to a Play Store service is ever made, unlike
     * the Play library.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing, and build below doesn't require it, unlike the Play library, whose build
         * throws IllegalArgumentException when pending purchases weren't enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    /**
     * Answers OK at once on the caller's thread, and onBillingServiceDisconnected is never called.
     */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                if (catalogue.containsKey(sku))
                    found.add(catalogue.get(sku));
            }
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    /**
     * The activity is ignored: no purchase screen is shown, and the outcome comes only from
     * approveNextPurchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSkuDetails().getSku();
        final boolean approved;
        synchronized (BillingClient.class) {
            if (!catalogue.containsKey(sku))
                return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase");
            approved = nextPurchaseApproved;
            nextPurchaseApproved = false;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!approved) {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                    return;
                }
                Purchase purchase = new Purchase(UUID.randomUUID().toString(), Collections.singletonList(sku));
                synchronized (BillingClient.class) {
                    owned.add(purchase);
                }
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /**
     * The SKU type is ignored: every owned purchase is listed, unlike the Play library, which
     * lists only purchases of that type.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(owned);
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed = false;
        synchronized (BillingClient.class) {
            for (Iterator<Purchase> it = owned.iterator(); it.hasNext() && !consumed; ) {
                if (it.next().getPurchaseToken().equals(params.getPurchaseToken())) {
                    it.remove();
                    consumed = true;
                }
            }
        }
        listener.onConsumeResponse(consumed ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), params.getPurchaseToken());
    }
}
