package com.bradero.ghsdk;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the SDK's events to AppsFlyer
 */
class AppsFlyer {
	/**
	 * Tracks AppsFlyer's initiated checkout event for a product
	 *
	 * @param productId the id of the product being bought
	 * @param price     the price of the product
	 * @param currency  the currency code of the price
	 */
	static void trackInitiatedCheckout(String productId, double price, String currency) {
		Map<String, Object> eventValues = new HashMap<>();
		eventValues.put("af_content_id", productId);
		eventValues.put("af_price", price);
		eventValues.put("af_currency", currency);
		AppsFlyerLib.getInstance().logEvent(Util.getMainActivity(), "af_initiated_checkout", eventValues);
	}
}
