package com.bradero.ghsdk;

/**
 * JNI bridge to the native BradeRo SDK: the native side hears the Java side's events through
 * these methods.
 */
public class BradeRoSdkLib {
	/**
	 * Indicates if the SDK's native library has been loaded
	 */
	private static boolean _initialized;

	// Binds the natives before their first call, whichever class calls first
	static {
		initialize();
	}

	/**
	 * Loads the SDK's native library, once
	 */
	public static synchronized void initialize() {
		if (_initialized)
			return;

		System.loadLibrary("braderosdk");
		_initialized = true;
	}

	public static native void LoggerLog(int level, String tag, String message);

	public static native void LoggerSetLogLevel(int level);

	public static native void ReachabilityUpdateStatus(int status);

	public static native void InAppPurchaseOnPurchaseFailed(long callback, long callbackParam, String productId, double price, String currencyCode, int errorCode);

	public static native void InAppPurchaseOnProductRestored(long callback, long callbackParam, String productId, double price, String currencyCode, String purchaseId);

	public static native void InAppPurchaseOnRestoreCompleted(long callback, long callbackParam);

	public static native void InAppPurchaseOnRestoreFailed(long callback, long callbackParam, int errorCode);

	public static native void InAppPurchaseOnPurchaseStarted(long callback, long callbackParam, String productId, double price, String currencyCode);

	public static native void InAppPurchaseOnPurchaseSucceeded(long callback, long callbackParam, String productId, double price, String currencyCode, String purchaseId);

	public static native void InAppPurchasePurchasedProductCallback(long callback, long callbackParam, boolean success, int errorCode, String message);
}
