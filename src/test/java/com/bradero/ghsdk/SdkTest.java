/*
 * Tests the SDK's Java side under Robolectric: logger filtering and forwarding, hex dumps, network
 * reachability polling, and in-app purchases against a fake billing client. NativeLines records
 * each call that would reach native code as a formatted line, and natives.of(name) keeps those of
 * one function, so tests assert on exactly what native would receive. Purchases finish
 * asynchronously: purchaseProduct returns at once, and its result and success or failure events
 * arrive only once the main looper is idled. A purchase succeeds only when approveNextPurchase was
 * called first; otherwise it ends as user-cancelled.
 */
package com.bradero.ghsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.bradero.NativeLines;
import com.bradero.game.GameActivity;
import com.bradero.ghsdk.vending.BillingHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    private GameActivity activity;
    /**
     * Recorder of native-bound calls; tests read it by function name and can clear it midway.
     */
    private NativeLines natives;

    /** Records the IAP events, one line each. */
    private static class Events implements Types.InAppPurchaseEventCallback {
        final List<String> lines = new ArrayList<>();

        public void onPurchaseFailed(String productId, double price, String currency, int errorCode) {
            // Empty product and currency leave double spaces; a purchase that fails with no
            // purchase attached gives "failed  0.0  1".
            lines.add("failed " + productId + " " + price + " " + currency + " " + errorCode);
        }

        public void onPurchaseProductRestored(String productId, double price, String currency, String purchaseId) {
            lines.add("restored " + productId + " " + price + " " + currency + " " + purchaseId);
        }

        public void onPurchaseRestoreCompleted() {
            lines.add("restore completed");
        }

        public void onPurchaseRestoreFailed(int errorCode) {
            lines.add("restore failed " + errorCode);
        }

        public void onPurchaseStarted(String productId, double price, String currency) {
            lines.add("started " + productId + " " + price + " " + currency);
        }

        public void onPurchaseSucceeded(String productId, double price, String currency, String purchaseId) {
            lines.add("succeeded " + productId + " " + price + " " + currency + " " + purchaseId);
        }
    }

    /** Records the result of a purchase. */
    private static class Result implements InAppPurchase.OnPurchaseFinishedListener {
        /**
         * Stays null until the listener fires, which lets tests show that no result has arrived
         * yet.
         */
        InAppPurchase.IapResult result;

        public void onPurchaseFinished(InAppPurchase.IapResult iapResult) {
            result = iapResult;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Prices are in millionths of the currency unit: 990000 comes back as price 0.99 and
        // localizedPrice "0.99 EUR".
        BillingClient.addProduct("gems", "Gems", "A bag of gems", 990000, "EUR");
        // A throwaway instance, used only to clear purchases left in the store by earlier tests,
        // so each test starts owning nothing.
        InAppPurchase owner = new InAppPurchase();
        owner.initialize(activity, "key");
        owner.resetPurchases();
        // Logging is off by default, so only the logger tests, which set their own level, produce
        // LoggerLog lines.
        Logger.setLogLevel(Types.LogLevel.kLogLevelNone);
        natives = NativeLines.start();
    }

    /**
     * The handler must be set before initialize, because initialize already restores owned
     * purchases and reports restored and restore-completed events to it.
     */
    private InAppPurchase startIap(Events events) {
        InAppPurchase iap = new InAppPurchase();
        iap.setInternalInAppPurchaseEventHandler(events);
        assertTrue(iap.initialize(activity, "key"));
        return iap;
    }

    /** The response code with which a purchase of the product starts. */
    private static int launchCode(InAppPurchase iap, String productId) throws Exception {
        Method launch = InAppPurchase.class.getDeclaredMethod("_launchBillingFlow", String.class);
        launch.setAccessible(true);
        return ((BillingResult) launch.invoke(iap, productId)).getResponseCode();
    }

    /**
     * Approves the purchase, then idles the looper so the result arrives before the token is read;
     * without the idle, result.result would still be null.
     */
    private String buyGems(InAppPurchase iap, Result result) {
        BillingClient.approveNextPurchase();
        assertTrue(iap.purchaseProduct("gems", result));
        shadowOf(getMainLooper()).idle();
        return result.result.token;
    }

    /**
     * A negative type means no active network at all; any other value installs a connected network
     * of that ConnectivityManager type.
     */
    private void setNetwork(int type) {
        NetworkInfo network = type < 0 ? null
            : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }

    /**
     * With the level at Warn, debug and info are dropped, and warn, error and fatal reach native
     * as levels 3, 2 and 1, so a lower number is more severe. The recorded message shows "50%
     * done" as "50%% done".
     */
    @Test
    public void loggerSendsMessagesAtOrAboveTheLevelToNative() {
        Logger.setLogLevel(Types.LogLevel.kLogLevelWarn);
        assertEquals(Types.LogLevel.kLogLevelWarn, Logger.getLogLevel());

        Logger.debug("sdk", "hidden");
        Logger.info("sdk", "hidden");
        Logger.warn("sdk", "50% done");
        Logger.error("sdk", "broken");
        Logger.fatal("sdk", "dead");

        assertEquals(Collections.singletonList("LoggerSetLogLevel(level=3)"), natives.of("LoggerSetLogLevel"));
        assertEquals(Arrays.asList("LoggerLog(level=3, tag=\"sdk\", message=\"50%% done\")",
            "LoggerLog(level=2, tag=\"sdk\", message=\"broken\")", "LoggerLog(level=1, tag=\"sdk\", message=\"dead\")"),
            natives.of("LoggerLog"));

        // At None even fatal is dropped, so the count stays at the three lines logged earlier.
        Logger.setLogLevel(Types.LogLevel.kLogLevelNone);
        Logger.fatal("sdk", "hidden");
        assertEquals(3, natives.of("LoggerLog").size());
    }

    /**
     * A logged throwable arrives as its stack trace text: the exception's own line first, then
     * frames that include this test method.
     */
    @Test
    public void loggerSendsStackTraces() {
        Logger.setLogLevel(Types.LogLevel.kLogLevelError);
        Logger.error("sdk", new IllegalStateException("boom"));

        String line = natives.of("LoggerLog").get(0);
        assertTrue(line.startsWith("LoggerLog(level=2, tag=\"sdk\", message=\"java.lang.IllegalStateException: boom"));
        assertTrue(line.contains("at com.bradero.ghsdk.SdkTest.loggerSendsStackTraces"));
    }

    /**
     * Each byte is written as two lowercase hex digits and a space, 16 to a line. 100 bytes give
     * four full lines covering 64 bytes, plus a trailer for the remaining 100 - 64 = 36. Exactly
     * 64 bytes produce no trailer.
     */
    @Test
    public void binaryToStringRendersSixtyFourBytesAtMost() {
        assertEquals("00 01 ff ", Logger.binaryToString(new byte[] {0, 1, -1}));

        String rendered = Logger.binaryToString(new byte[100]);
        String[] lines = rendered.split("\n");
        assertEquals(5, lines.length);
        assertEquals("00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 ", lines[0]);
        assertEquals("... and 36 bytes more", lines[4]);
        assertFalse(Logger.binaryToString(new byte[64]).contains("more"));
    }

    /**
     * WiFi maps to kReachableViaWiFi, mobile to kReachableViaWWAN, and no active network to
     * kNotReachable.
     */
    @Test
    public void reachabilityTellsTheNetworkStatus() {
        Reachability reachability = new Reachability();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(Types.NetworkStatus.kReachableViaWiFi, reachability.currentReachabilityStatus());
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals(Types.NetworkStatus.kReachableViaWWAN, reachability.currentReachabilityStatus());
        setNetwork(-1);
        assertEquals(Types.NetworkStatus.kNotReachable, reachability.currentReachabilityStatus());
    }

    /**
     * A fresh Reachability sends nothing for the no-network reading, so it starts out as not
     * reachable. The switch to WiFi is sent once as status 1, and the repeated check with nothing
     * changed adds no line.
     */
    @Test
    public void reachabilityTellsNativeOnlyOfChanges() {
        Reachability reachability = new Reachability();
        setNetwork(-1);
        reachability._updateReachabilityStatus();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        reachability._updateReachabilityStatus();
        reachability._updateReachabilityStatus();

        assertEquals(Collections.singletonList("ReachabilityUpdateStatus(status=1)"), natives.of("ReachabilityUpdateStatus"));
    }

    /**
     * initialize reads the status at once; later changes are picked up by a background check. The
     * loop waits at most 30 × 100 ms = 3 s for the switch to WWAN, which native receives as status
     * 2.
     */
    @Test
    public void reachabilityIsCheckedEverySecond() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        Reachability reachability = Reachability.instance();
        assertTrue(reachability.initialize());
        assertEquals(Types.NetworkStatus.kReachableViaWiFi, reachability._lastNetworkStatus);

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        for (int i = 0; i < 30 && reachability._lastNetworkStatus != Types.NetworkStatus.kReachableViaWWAN; i++)
            Thread.sleep(100);
        assertEquals(Types.NetworkStatus.kReachableViaWWAN, reachability._lastNetworkStatus);
        assertTrue(natives.of("ReachabilityUpdateStatus").contains("ReachabilityUpdateStatus(status=2)"));
    }

    /**
     * A purchase made by one instance is still owned in the store, so the next instance's
     * initialize restores it under the same token and then reports the restore as complete.
     */
    @Test
    public void startRestoresEachOwnedPurchaseThenCompletes() {
        String token = buyGems(startIap(new Events()), new Result());

        Events events = new Events();
        startIap(events);
        assertEquals(Arrays.asList("restored gems 0.99 EUR " + token, "restore completed"), events.lines);
    }

    /**
     * The overridden helper reports a failed store connection. The restore then fails with the
     * code shown, and every purchase path refuses: the boolean call, the launch code of -1, and
     * the JNI entry point. The result listener is never called.
     */
    @Test
    public void storeThatFailsToConnectFailsTheRestoreAndThePurchases() throws Exception {
        Events events = new Events();
        InAppPurchase iap = new InAppPurchase() {
            @Override
            protected BillingHelper _createBillingHelper(String publicKey) {
                return new BillingHelper(publicKey) {
                    @Override
                    public void initialize(Activity activity, InitializeResponseListener listener) {
                        listener.onInitializeCompleted(false);
                    }
                };
            }
        };
        iap.setInternalInAppPurchaseEventHandler(events);
        iap.initialize(activity, "key");

        Result result = new Result();
        assertFalse(iap.purchaseProduct("gems", result));
        assertEquals(-1, launchCode(iap, "gems"));
        assertEquals(false, NativeSdk.call("_purchaseProductFromJNI", "gems", 1L, 2L));
        assertEquals(Collections.singletonList("restore failed 268435456"), events.lines);
        assertNull(result.result);
    }

    @Test
    public void productInformationComesFromTheStore() throws Exception {
        InAppPurchase iap = startIap(new Events());

        // Unknown ids are left out, so asking for two products returns only the one the store
        // knows.
        JSONArray products = iap.getProductInformation(Arrays.asList("gems", "unknown"));
        assertEquals(1, products.length());
        JSONObject gems = products.getJSONObject(0);
        assertEquals("gems", gems.getString("id"));
        assertEquals("Gems", gems.getString("title"));
        assertEquals("A bag of gems", gems.getString("description"));
        assertEquals("0.99 EUR", gems.getString("localizedPrice"));
        assertEquals(0.99, gems.getDouble("price"), 1e-9);
        assertEquals("EUR", gems.getString("currencyCode"));
        assertEquals("EUR", iap.getStoreCurrency());

        // The JNI form takes a JSON array of ids and wraps the products together with an empty
        // error string. A bare id that is not a JSON array yields only an error object.
        JSONObject response = new JSONObject((String) NativeSdk.call("_getProductInformationFromJNI", "[\"gems\"]"));
        assertEquals("", response.getString("error"));
        assertEquals("gems", response.getJSONArray("products").getJSONObject(0).getString("id"));
        assertEquals("{\"error\":\"IAP error\"}", NativeSdk.call("_getProductInformationFromJNI", "gems"));
    }

    /**
     * The started event and the analytics checkout event fire synchronously inside
     * purchaseProduct, while the result waits for the looper. A success is followed by restored
     * and restore-completed events for the same token. The purchases-changed flag then stays set
     * until it is reset.
     */
    @Test
    public void paidPurchaseSucceedsAfterStartedAndCheckout() throws Exception {
        Events events = new Events();
        InAppPurchase iap = startIap(events);
        events.lines.clear();
        Result result = new Result();

        BillingClient.approveNextPurchase();
        assertTrue(iap.purchaseProduct("gems", result));
        assertEquals(Collections.singletonList("started gems 0.99 EUR"), events.lines);
        List<Map.Entry<String, Map<String, Object>>> appsFlyer = AppsFlyerLib.getInstance().getLoggedEvents();
        Map.Entry<String, Map<String, Object>> checkout = appsFlyer.get(appsFlyer.size() - 1);
        assertEquals("af_initiated_checkout", checkout.getKey());
        assertEquals("gems", checkout.getValue().get("af_content_id"));
        assertEquals(0.99, checkout.getValue().get("af_price"));
        assertEquals("EUR", checkout.getValue().get("af_currency"));
        assertNull(result.result);

        shadowOf(getMainLooper()).idle();
        assertTrue(result.result.success);
        String token = result.result.token;
        assertEquals(Arrays.asList("started gems 0.99 EUR", "succeeded gems 0.99 EUR " + token,
            "restored gems 0.99 EUR " + token, "restore completed"), events.lines);
        assertEquals(true, NativeSdk.call("_purchasesChangedFromJNI"));
        NativeSdk.call("_resetPurchasesChangedFromJNI");
        assertEquals(false, NativeSdk.call("_purchasesChangedFromJNI"));
    }

    /**
     * Without approval the store cancels: the error code is USER_CANCELED, the token is empty, the
     * failed event carries no product data, and the purchases-changed flag stays unset.
     */
    @Test
    public void unpaidPurchaseFailsWithoutAPurchase() throws Exception {
        Events events = new Events();
        InAppPurchase iap = startIap(events);
        events.lines.clear();
        Result result = new Result();

        assertTrue(iap.purchaseProduct("gems", result));
        shadowOf(getMainLooper()).idle();

        assertFalse(result.result.success);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, result.result.errorCode);
        assertEquals("", result.result.token);
        assertEquals(Arrays.asList("started gems 0.99 EUR", "failed  0.0  1"), events.lines);
        assertEquals(false, NativeSdk.call("_purchasesChangedFromJNI"));
    }

    /**
     * When _handlePurchase gets an error together with a purchase, the failed event names that
     * purchase's product and price and carries the response code, here 6.
     */
    @Test
    public void failureWithAPurchaseNamesItsProducts() {
        Events events = new Events();
        InAppPurchase iap = startIap(events);
        buyGems(iap, new Result());
        Purchase purchase = iap._billingHelper.getInventory().getAllPurchases().get(0);
        events.lines.clear();

        iap._handlePurchase(BillingResult.newBuilder().setResponseCode(6).setDebugMessage("Error").build(), purchase);
        assertEquals(Collections.singletonList("failed gems 0.99 EUR 6"), events.lines);
    }

    /**
     * An unknown product is rejected before any started event fires, at every purchase entry
     * point.
     */
    @Test
    public void unknownProductIsNotPurchased() throws Exception {
        Events events = new Events();
        InAppPurchase iap = startIap(events);
        events.lines.clear();

        assertFalse(iap.purchaseProduct("unknown", new Result()));
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, launchCode(iap, "unknown"));
        assertEquals(false, NativeSdk.call("_purchaseProductFromJNI", "unknown", 1L, 2L));
        assertTrue(events.lines.isEmpty());
    }

    /**
     * Once the internal handler is removed, events go to the native handler. Registering it
     * through JNI posts a restore-completed event that arrives only after idling, with callback 7
     * and param 8. Per-purchase results go to the callback and param given with each purchase.
     */
    @Test
    public void nativeHandlerHearsTheEventsUntilCleared() throws Exception {
        startIap(new Events()).restoreInternalInAppPurchaseEventHandler();

        NativeSdk.call("_setInAppPurchaseEventHandlerFromJNI", 7L, 8L);
        assertTrue(natives.of("InAppPurchaseOnRestoreCompleted").isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList("InAppPurchaseOnRestoreCompleted(callback=7, param=8)"), natives.of("InAppPurchaseOnRestoreCompleted"));

        BillingClient.approveNextPurchase();
        assertEquals(true, NativeSdk.call("_purchaseProductFromJNI", "gems", 11L, 12L));
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList("InAppPurchaseOnPurchaseStarted(callback=7, param=8, productId=\"gems\", price=0.99, currencyCode=\"EUR\")"),
            natives.of("InAppPurchaseOnPurchaseStarted"));
        assertEquals(Collections.singletonList("InAppPurchasePurchasedProductCallback(callback=11, param=12, success=true, errorCode=0, message=\"\")"),
            natives.of("InAppPurchasePurchasedProductCallback"));
        assertEquals(1, natives.of("InAppPurchaseOnPurchaseSucceeded").size());

        // Registering 0 and 0 silences every InAppPurchaseOn... event, but the per-purchase
        // callback still reports, here a user-cancelled error with code 1 and its message.
        NativeSdk.call("_setInAppPurchaseEventHandlerFromJNI", 0L, 0L);
        natives.clear();
        assertEquals(true, NativeSdk.call("_purchaseProductFromJNI", "gems", 11L, 12L));
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList("InAppPurchasePurchasedProductCallback(callback=11, param=12, success=false, errorCode=1, message=\"User canceled\")"),
            natives.of("InAppPurchasePurchasedProductCallback"));
        for (String line : natives.lines())
            assertFalse(line, line.startsWith("InAppPurchaseOn"));
    }

    /**
     * A constructed but uninitialized instance makes the refresh entry point return
     * kUninitialized.
     */
    @Test
    public void refreshAndResetFromNative() throws Exception {
        new InAppPurchase();
        assertEquals(Types.ErrorCode.kUninitialized.toInt(), NativeSdk.call("_refreshInventoryFromJNI"));

        Events events = new Events();
        InAppPurchase iap = startIap(events);
        buyGems(iap, new Result());
        events.lines.clear();

        // Refresh returns at once, and its two events, restored and restore completed, arrive only
        // after idling. After a reset the same refresh finds nothing owned and reports only
        // completion.
        assertEquals(Types.ErrorCode.kNoError.toInt(), NativeSdk.call("_refreshInventoryFromJNI"));
        assertTrue(events.lines.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(2, events.lines.size());

        assertEquals(Types.ErrorCode.kNoError.toInt(), NativeSdk.call("_resetPurchasesFromJNI"));
        events.lines.clear();
        NativeSdk.call("_refreshInventoryFromJNI");
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList("restore completed"), events.lines);
    }
}
