package com.bradero.ghsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bradero.ghsdk.vending.BillingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that implements in app billing operations
 */
class InAppPurchase {
	/**
	 * Holds the most recently constructed instance; the constructor overwrites it, so the static
	 * JNI entry points always act on the last InAppPurchase created.
	 */
	protected static InAppPurchase _instance;

	/**
	 * Tag for logging
	 */
	private static final String _tag = "iap";

	/**
	 * Indicates if the billing helper has been properly initialized
	 */
	private boolean _ready = false;

	/**
	 * Pointer to the callback that receives IAP events in native
	 * Only for externally setted event handler
	 */
	private long _callback = 0;

	/**
	 * Generic parameter to pass when iap events are received in native
	 * Only for externally setted event handler
	 */
	private long _callbackParam = 0;

	/**
	 * Indicates that a purchase has been made since the flag was last reset
	 */
	private boolean _purchasesChanged = false;

	/**
	 * Mutex used for thread safe operations
	 * Only for externally setted event handler
	 */
	private final Object _mutex = new Object();

	/**
	 * Helper that handles Google Play billing operations
	 */
	protected BillingHelper _billingHelper = null;

	/**
	 * Forwards every event to native, but only while a native callback is registered; a _callback
	 * of 0 means none is set and the event is dropped.
	 */
	private final Types.InAppPurchaseEventCallback _eventHandlerDefault = new Types.InAppPurchaseEventCallback() {
		public void onPurchaseFailed(String productId, double price, String currencySymbol, int errorCode) {
			synchronized (_mutex) {
				if (InAppPurchase.this._callback == 0)
					return;
			}

			BradeRoSdkLib.InAppPurchaseOnPurchaseFailed(InAppPurchase.this._callback, InAppPurchase.this._callbackParam, productId, price, currencySymbol, errorCode);
		}

		public void onPurchaseProductRestored(String productId, double price, String currencySymbol, String purchaseId) {
			synchronized (_mutex) {
				if (InAppPurchase.this._callback == 0)
					return;
			}

			BradeRoSdkLib.InAppPurchaseOnProductRestored(InAppPurchase.this._callback, InAppPurchase.this._callbackParam, productId, price, currencySymbol, purchaseId);
		}

		public void onPurchaseRestoreCompleted() {
			synchronized (_mutex) {
				if (InAppPurchase.this._callback == 0)
					return;
			}

			BradeRoSdkLib.InAppPurchaseOnRestoreCompleted(InAppPurchase.this._callback, InAppPurchase.this._callbackParam);
		}

		public void onPurchaseRestoreFailed(int errorCode) {
			synchronized (_mutex) {
				if (InAppPurchase.this._callback == 0)
					return;
			}

			BradeRoSdkLib.InAppPurchaseOnRestoreFailed(InAppPurchase.this._callback, InAppPurchase.this._callbackParam, errorCode);
		}

		public void onPurchaseStarted(String productId, double price, String currencySymbol) {
			synchronized (_mutex) {
				if (InAppPurchase.this._callback == 0)
					return;
			}

			BradeRoSdkLib.InAppPurchaseOnPurchaseStarted(InAppPurchase.this._callback, InAppPurchase.this._callbackParam, productId, price, currencySymbol);
		}

		public void onPurchaseSucceeded(String productId, double price, String currencySymbol, String purchaseId) {
			synchronized (_mutex) {
				if (InAppPurchase.this._callback == 0)
					return;
			}

			BradeRoSdkLib.InAppPurchaseOnPurchaseSucceeded(InAppPurchase.this._callback, InAppPurchase.this._callbackParam, productId, price, currencySymbol, purchaseId);
		}
	};

	/**
	 * Replaceable through setInternalInAppPurchaseEventHandler and reset by
	 * restoreInternalInAppPurchaseEventHandler; it may be set to null, so every use checks for
	 * null first.
	 */
	private Types.InAppPurchaseEventCallback _eventHandler = _eventHandlerDefault;

	/**
	 * Invoked with the result of a purchase started through purchaseProduct
	 */
	private OnPurchaseFinishedListener _purchaseFinishedListener = null;

	private OnPurchaseProductFromJNIFinishedListener _purchaseProductFromJniListener = null;

	/**
	 * Interface whose operations are invoked when a async external purchase is done
	 */
	public interface OnPurchaseProductFromJNIFinishedListener {
		/**
		 * Operation invoked when a purchase is finished
		 *
		 * @param purchaseResult information about the purchase
		 */
		void onPurchaseFinished(BillingResult purchaseResult);
	}

	/**
	 * Interface whose operations are invoked when purchase operation is finished
	 */
	public interface OnPurchaseFinishedListener {
		/**
		 * Operation invoked when a purchase is finished
		 *
		 * @param iapResult information about the purchase
		 */
		void onPurchaseFinished(IapResult iapResult);
	}

	/**
	 * Contains information about the result of a purchase
	 */
	public static class IapResult {
		/**
		 * Purchase token, or an empty string when the update carried no purchase.
		 */
		public String token;
		public boolean success;
		/**
		 * Billing response code; success is true only when this equals BillingResponseCode.OK.
		 */
		public int errorCode;
		public String message;

		/**
		 * Copies the contents of the specified information intro
		 * this object
		 *
		 * @param iapResult information to use for copying data
		 */
		void copy(IapResult iapResult) {
			// A null argument leaves this object unchanged.
			if (iapResult != null) {
				token = iapResult.token;
				success = iapResult.success;
				errorCode = iapResult.errorCode;
				message = iapResult.message;
			}
		}
	}

	public InAppPurchase() {
		_instance = this;
	}

	private JSONArray _getProductInformation(List<String> productIds) throws Exception {
		Logger.info(_tag, "getting product info for: " + Arrays.toString(productIds.toArray()));

		//Invoke method that synchronously obtains the info of the products identified by @param productIds
		List<SkuDetails> skuDetails = _billingHelper.getSkuDetailsSync(productIds);
		JSONArray products = new JSONArray();
		// A null result from the helper yields an empty array rather than null.
		if (skuDetails != null) {
			for (SkuDetails product : skuDetails) {
				JSONObject productObject = new JSONObject();
				productObject.put("id", product.getSku());
				productObject.put("title", product.getTitle());
				productObject.put("description", product.getDescription());
				productObject.put("localizedPrice", product.getPrice());
				// Micros are millionths of the currency unit, e.g. 4990000 micros becomes 4.99.
				productObject.put("price", product.getPriceAmountMicros() / 1e6d);
				productObject.put("currencyCode", product.getPriceCurrencyCode());
				products.put(productObject);
			}
		}

		Logger.info(_tag, "received product info: " + products.toString());

		return products;
	}

	/**
	 * Creates a new instance of this class only if there is
	 * no instance already created
	 *
	 * @return the new or old instance of this class
	 */
	public static InAppPurchase instance() {
		if (_instance == null) {
			_instance = new InAppPurchase();
		}

		return _instance;
	}

	/**
	 * Creates a new instance of the helper that manages the billing operations
	 *
	 * @param publicKey the public key of the app generated by Google Play
	 */
	protected BillingHelper _createBillingHelper(String publicKey) {
		return new BillingHelper(publicKey);
	}

	/**
	 * Operation invoked when a purchase update is received
	 */
	void _handlePurchase(BillingResult billingResult, Purchase purchase) {
		Logger.info(_tag, "purchase updated (" + billingResult.getDebugMessage() + "): " + (purchase != null ? purchase.toString() : ""));

		if (_purchaseFinishedListener != null) {
			IapResult purchaseResult = new IapResult();
			purchaseResult.success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
			purchaseResult.token = purchase != null ? purchase.getPurchaseToken() : "";
			purchaseResult.errorCode = billingResult.getResponseCode();
			purchaseResult.message = billingResult.getDebugMessage();
			_purchaseFinishedListener.onPurchaseFinished(purchaseResult);
			// Cleared so that later purchase updates do not reach this listener again.
			_purchaseFinishedListener = null;
		}

		if (_purchaseProductFromJniListener != null) {
			_purchaseProductFromJniListener.onPurchaseFinished(billingResult);
			_purchaseProductFromJniListener = null;
		}

		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Logger.error(_tag, "Purchase update error " + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage());
			Logger.info(_tag, "purchase status: failed (code=" + billingResult.getResponseCode() + ", description=" + billingResult.getDebugMessage() + (purchase == null ? ", purchase=null" : "") + ")");

			if (_eventHandler != null) {
				if (purchase != null) {
					for (String productId : purchase.getSkus()) {
						SkuDetails skuDetails = _billingHelper.getSkuDetailsSync(productId);
						// Without SKU details, the price is reported as 0 and the currency as an
						// empty string.
						_eventHandler.onPurchaseFailed(productId, skuDetails != null ? skuDetails.getPriceAmountMicros() / 1e6d : 0f,
								skuDetails != null ? skuDetails.getPriceCurrencyCode() : "", billingResult.getResponseCode());
					}
				} else {
					// With no purchase, a single failure event is sent with an empty product id
					// and zero price.
					_eventHandler.onPurchaseFailed("", 0f, "", billingResult.getResponseCode());
				}
			}

			return;
		}

		Logger.info(_tag, "purchase status: succeeded");

		// Only set on an OK result; it is read and cleared through the JNI functions below.
		_purchasesChanged = true;

		if (_eventHandler != null && purchase != null) {
			for (String productId : purchase.getSkus()) {
				SkuDetails skuDetails = _billingHelper.getSkuDetailsSync(productId);
				_eventHandler.onPurchaseSucceeded(productId, skuDetails != null ? skuDetails.getPriceAmountMicros() / 1e6d : 0f,
						skuDetails != null ? skuDetails.getPriceCurrencyCode() : "", purchase.getPurchaseToken());
			}
		}

		// After a success, this also triggers a restored event for every owned purchase, followed
		// by one restore-completed event.
		_refreshInventory();
	}

	/**
	 * Get information about products passed by param
	 *
	 * @param productIds ids of products to query
	 * @return the information of all the products specified in @param productIds
	 */
	public JSONArray getProductInformation(List<String> productIds) {
		// Returns null when any exception is thrown, but an empty array when no details are found.
		try {
			return _getProductInformation(productIds);
		} catch (Exception e) {
			Logger.error(_tag, e);
			return null;
		}
	}

	/**
	 * Returns the currency code of the store
	 *
	 * @return the currency code of the store
	 */
	public String getStoreCurrency() {
		// _billingHelper is null until initialize has run.
		return _billingHelper.getStoreCurrencyCode();
	}

	/**
	 * Initializes all the stuff needed for perform in app billing operations
	 *
	 * @param activity     the activity use to run the billing operations
	 * @param googlePubKey the public key used to validate the authenticity
	 *                     of the request generated by google
	 * @return true if the initialization succeed
	 */
	public boolean initialize(Activity activity, String googlePubKey) {
		if (_billingHelper == null) {
			_billingHelper = _createBillingHelper(googlePubKey);
			_billingHelper.setPurchaseUpdateListener(new BillingHelper.PurchaseUpdatedListener() {
				@Override
				public void onPurchaseUpdatedListener(BillingResult billingResult, Purchase purchase) {
					_handlePurchase(billingResult, purchase);
				}
			});
			_billingHelper.initialize(activity, new BillingHelper.InitializeResponseListener() {
				public void onInitializeCompleted(boolean success) {
					// The refresh also runs when success is false; _refreshInventory then reports
					// onPurchaseRestoreFailed.
					_ready = success;
					_refreshInventory();
				}
			});
		}

		return true;
	}

	/**
	 * Checks if the billing helper has been properly initialized
	 *
	 * @return true if the billing helper has been properly initialized
	 */
	private boolean _isReady() {
		synchronized (this._mutex) {
			return this._ready;
		}
	}

	/**
	 * Starts a purchase
	 *
	 * @param productId the id of the product to purchase
	 * @return information about the purchase
	 */
	private BillingResult _launchBillingFlow(String productId) {
		Logger.info(_tag, "starting to purchase product: " + productId);

		if (!_isReady()) {
			String errorMessage = "In App Billing not initialized";
			Logger.info(_tag, errorMessage);

			return BillingResult.newBuilder().setResponseCode(-1)
					.setDebugMessage(errorMessage).build();
		}

		SkuDetails skuDetails = _billingHelper.getSkuDetailsSync(productId);
		if (skuDetails == null) {
			String errorMessage = "The product does not exist";
			Logger.info(_tag, "The product " + productId + " does not exist");

			// A kind of fake billing response code is returned to manage the non existence of the product
			return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
					.setDebugMessage(errorMessage).build();
		}

		if (_eventHandler != null)
			_eventHandler.onPurchaseStarted(productId, skuDetails.getPriceAmountMicros() / 1e6d, skuDetails.getPriceCurrencyCode());

		AppsFlyer.trackInitiatedCheckout(productId, skuDetails.getPriceAmountMicros() / 1e6d, skuDetails.getPriceCurrencyCode());

		Activity activity = Util.getMainActivity();
		return _billingHelper.launchBillingFlow(activity, skuDetails);
	}

	/**
	 * Returns false when there is no instance, when the launch is not OK, or when an exception is
	 * thrown. The native listener is registered only after an OK launch.
	 */
	private static boolean _purchaseProductFromJNI(final String productId, final long callback, final long callbackParam) {
		if (_instance == null)
			return false;

		try {
			BillingResult result = _instance._launchBillingFlow(productId);
			if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				return false;
			}

			// Register the listener that reports the purchase result to native
			_instance._purchaseProductFromJniListener = new OnPurchaseProductFromJNIFinishedListener() {
				@Override
				public void onPurchaseFinished(BillingResult purchaseResult) {
					// Native receives a success flag together with the raw response code and debug
					// message.
					BradeRoSdkLib.InAppPurchasePurchasedProductCallback(callback, callbackParam, purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK,
							purchaseResult.getResponseCode(), purchaseResult.getDebugMessage());
				}
			};

			return true;
		} catch (Exception e) {
			Logger.error(_tag, e);
			return false;
		}
	}

	/**
	 * Takes a JSON array of ids, e.g. ["a","b"], and returns {"products":[...],"error":""}. On any
	 * failure it returns only {"error":"IAP error"}, with no products key.
	 */
	private static String _getProductInformationFromJNI(String productIdsAsStringArray) {
		try {
			JSONObject response = new JSONObject();
			JSONArray productIds = new JSONArray(productIdsAsStringArray);
			List<String> productIdsList = new ArrayList<>();
			for (int i = 0; i < productIds.length(); i++) {
				productIdsList.add(productIds.getString(i));
			}

			response.put("products", _instance._getProductInformation(productIdsList));
			response.put("error", "");
			return response.toString();
		} catch (Exception e) {
			Logger.error(_tag, e);
			return "{\"error\":\"IAP error\"}";
		}
	}

	/**
	 * Purchases a product with Google Play
	 *
	 * @param productId                the id of the product to purchase
	 * @param purchaseFinishedListener operation invoked when the purchase finishes
	 * @return true if payment was initiated correctly
	 */
	public boolean purchaseProduct(String productId, OnPurchaseFinishedListener purchaseFinishedListener) {
		try {
			// The listener is stored before launching and stays stored even when the launch is not
			// OK.
			setPurchaseFinishedListener(purchaseFinishedListener);
			BillingResult result = _launchBillingFlow(productId);
			return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
		} catch (Exception e) {
			Logger.error(_tag, e);
			return false;
		}
	}

	/**
	 * Refreshes the information related with user's inventory (purchases)
	 */
	private void _refreshInventory() {
		Logger.info(_tag, "start to refresh inventory");

		if (!_isReady()) {
			Logger.error(_tag, "inventory refresh aborted because IAP has not been initialized yet");

			if (_eventHandler != null)
				_eventHandler.onPurchaseRestoreFailed(268435456);

			return;
		}

		_billingHelper.refreshInventory(new BillingHelper.RefreshInventoryResponseListener() {
			/**
			 * Operation invoked when refresh inventory process is completed successfully
			 */
			public void onRefreshCompleted() {
				for (Purchase purchase : _billingHelper.getInventory().getAllPurchases()) {
					for (String productId : purchase.getSkus()) {
						SkuDetails skuDetails = _billingHelper.getSkuDetailsSync(productId);
						// Missing details give a price of 0 and an empty currency, as in
						// _handlePurchase.
						double productPrice = skuDetails != null ? skuDetails.getPriceAmountMicros() / 1e6d : 0f;
						String currencyCode = skuDetails != null ? skuDetails.getPriceCurrencyCode() : "";

						if (_eventHandler != null) {
							_eventHandler.onPurchaseProductRestored(productId, productPrice, currencyCode, purchase.getPurchaseToken());
						}

						Logger.debug(_tag, "refreshing inventory: [" + productId + ", " + productPrice + ", " + currencyCode + "]");
					}
				}

				Logger.info(_tag, "refresh inventory finished correctly");

				if (_eventHandler != null) {
					_eventHandler.onPurchaseRestoreCompleted();
				}
			}
		});
	}

	/**
	 * Returns kNoError as soon as the refresh is posted to the main thread, not when the refresh
	 * finishes. Returns kUninitialized when there is no instance or no helper yet.
	 */
	private static int _refreshInventoryFromJNI() {
		if (_instance == null)
			return Types.ErrorCode.kUninitialized.toInt();

		if (_instance._billingHelper == null)
			return Types.ErrorCode.kUninitialized.toInt();

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				_instance._refreshInventory();
			}
		});

		return Types.ErrorCode.kNoError.toInt();
	}

	private static void _resetPurchasesChangedFromJNI() {
		if (_instance == null)
			return;

		_instance._purchasesChanged = false;
	}

	public void resetPurchases() {
		_billingHelper.resetPurchases();
	}

	/**
	 * Resets all previous purchases on the device
	 *
	 * @return 0 if the reset was successful, an error code on failure
	 */
	private static int _resetPurchasesFromJNI() {
		if (_instance == null)
			return Types.ErrorCode.kUninitialized.toInt();

		_instance.resetPurchases();

		return Types.ErrorCode.kNoError.toInt();
	}

	/**
	 * Restores the in app purchase event handler
	 */
	protected void restoreInternalInAppPurchaseEventHandler() {
		this._eventHandler = _eventHandlerDefault;
	}

	/**
	 * Sets the in app purchase event handler
	 *
	 * @param callback the callback to set
	 */
	protected void setInternalInAppPurchaseEventHandler(Types.InAppPurchaseEventCallback callback) {
		this._eventHandler = callback;
	}

	/**
	 * A callback of 0 stops forwarding to native. When already ready, the inventory is refreshed
	 * so the new callback receives the restored purchases.
	 */
	private static void _setInAppPurchaseEventHandlerFromJNI(long callback, long callbackParam) {
		if (_instance == null)
			return;

		// Sets the callback to use in case of events produced by this class
		InAppPurchase iap = _instance;
		synchronized (iap._mutex) {
			iap._callback = callback;
			iap._callbackParam = callbackParam;
		}

		// Goes through the JNI variant so that the refresh runs on the main looper.
		if (iap._isReady())
			_refreshInventoryFromJNI();
	}

	/**
	 * Sets the function that handles purchases results
	 *
	 * @param purchaseFinishedListener the function that handles purchases results
	 */
	void setPurchaseFinishedListener(OnPurchaseFinishedListener purchaseFinishedListener) {
		_purchaseFinishedListener = purchaseFinishedListener;
	}

	/**
	 * Checks if a purchase has succeeded since the flag was last reset
	 *
	 * @return true if purchases have changed
	 */
	private static boolean _purchasesChangedFromJNI() {
		if (_instance == null)
			return false;

		return _instance._purchasesChanged;
	}
}
