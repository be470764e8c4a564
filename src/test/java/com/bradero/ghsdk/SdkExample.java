/*
 * Runs a scripted session against the Java SDK under Robolectric, taking the native side's part.
 * It starts the game activity, logger and network check, stocks the fake store with two products
 * and starts in-app purchases. It then calls the ...FromJNI entry points by reflection and prints
 * each result. Each shadowOf(getMainLooper()).idle() runs the work the SDK posted to the main
 * thread, so output printed after it reflects finished store callbacks.
 */
package com.bradero.ghsdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.bradero.game.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: plays the native SDK's part against the Java SDK in the running game.
 * Run: mvn -B -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        Logger.setLogLevel(Types.LogLevel.kLogLevelInfo);
        Reachability.instance().initialize();
        System.out.println("network: " + Reachability.instance().currentReachabilityStatus());

        // The store's catalogue, which the Play Console would hold
        BillingClient.addProduct("coins_small", "Small coin pack", "500 coins", 1990000, "EUR");
        BillingClient.addProduct("coins_large", "Large coin pack", "3000 coins", 9990000, "EUR");
        InAppPurchase.instance().initialize(activity, "app-public-key");
        // The two longs are only handed back as callback and param when native events fire;
        // SdkTest shows them echoed in the recorded native lines.
        NativeSdk.call("_setInAppPurchaseEventHandlerFromJNI", 1L, 2L);
        shadowOf(getMainLooper()).idle();

        System.out.println("products: " + NativeSdk.call("_getProductInformationFromJNI", "[\"coins_small\",\"coins_large\"]"));
        System.out.println("purchase launched: " + NativeSdk.call("_purchaseProductFromJNI", "coins_small", 3L, 4L));
        shadowOf(getMainLooper()).idle();
        System.out.println("purchases changed: " + NativeSdk.call("_purchasesChangedFromJNI"));
    }
}
