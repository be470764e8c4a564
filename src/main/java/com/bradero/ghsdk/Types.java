package com.bradero.ghsdk;

/**
 * General types used by the library
 */
public class Types {
	/**
	 * Generic error
	 */
	public static class Error {
		public ErrorCode code;
	}

	/**
	 * The level of verbosity of the logs
	 */
	public enum LogLevel {
		/**
		 * Indicates the deactivation of logging services
		 */
		kLogLevelNone(0),

		/**
		 * Indicates that there has been a fatal problem that could lead
		 * the app to crash
		 */
		kLogLevelFatal(1),

		/**
		 * Indicates that there has been an error that could generate
		 * erroneous behaviour, but recoverable
		 */
		kLogLevelError(2),

		/**
		 * Indicates that there has been an abnormal event that could
		 * lead to unwanted results
		 */
		kLogLevelWarn(3),

		/**
		 * Indicates an informative event
		 */
		kLogLevelInfo(4),

		/**
		 * Indicates an event useful for programmer debugging
		 */
		kLogLevelDebug(5),

		/**
		 * Indicates that all the possible logs are allowed
		 */
		kLogLevelAll(6);

		/**
		 * Logger compares these codes numerically: a message is emitted when its code is at most
		 * the configured level. For example, Info(4) admits Fatal, Error, Warn and Info, but not
		 * Debug(5).
		 */
		private int _code;

		LogLevel(int code) {
			_code = code;
		}

		public static LogLevel fromInt(int code) {
			for (LogLevel e : LogLevel.values()) {
				if (e.toInt() == code)
					return e;
			}

			// An unmatched code falls back to kLogLevelNone, which disables all logging.
			return kLogLevelNone;
		}

		public int toInt() {
			return _code;
		}
	}

	/**
	 * Contains the possible states for the accessibility to Internet
	 */
	public enum NetworkStatus {
		/**
		 * Indicates that the network accessibility status is not possible to get
		 */
		kUnknown(-1),

		/**
		 * Indicates no accessibility to Internet
		 */
		kNotReachable(0),

		/**
		 * Indicates a reachability conexion through WIFI
		 */
		kReachableViaWiFi(1),

		/**
		 * Indicates a reachability conexion through a cellular connection
		 */
		kReachableViaWWAN(2);

		private int _code;

		NetworkStatus(int code) {
			_code = code;
		}

		public static NetworkStatus fromInt(int code) {
			for (NetworkStatus e : NetworkStatus.values()) {
				if (e.toInt() == code)
					return e;
			}

			// An unmatched code maps to kUnknown, the same code used when the status cannot be
			// obtained.
			return kUnknown;
		}

		public int toInt() {
			return _code;
		}
	}

	public enum HttpMethod {
		/**
		 * Indicates that the method is not possible to get
		 */
		kUnknown(-1),

		kHttpPost(0),
		kHttpGet(1),
		kHttpHead(2);

		private int _code;

		HttpMethod(int code) {
			_code = code;
		}

		public static HttpMethod fromInt(int code) {
			for (HttpMethod e : HttpMethod.values()) {
				if (e.toInt() == code)
					return e;
			}

			// An unmatched code maps to kUnknown.
			return kUnknown;
		}

		public int toInt() {
			return _code;
		}
	}

	/**
	 * Possible error codes
	 */
	public enum ErrorCode {
		/**
		 * Indicates that the operation failed for unknown reasons
		 */
		kUnknown(-1),

		/**
		 * Indicates that the requested operation worked without any problems
		 */
		kNoError(0),

		/**
		 * Indicates that the functionality has not been initialized
		 */
		kUninitialized(1),

		/**
		 * Indicates that the recipient of an operation is not reachable
		 */
		kTargetNotReachable(2),

		/**
		 * Indicates that the download failed to start
		 */
		kCannotStartDownload(3),

		/**
		 * Indicates that a global id with this alias already exists
		 */
		kAliasAlreadyExists(4),

		/**
		 * Indicates that the operation failed because other download is active
		 */
		kDownloadActive(5),

		/**
		 * Indicates that the requested id does not correspond to any global id
		 */
		kIdDoesNotExist(6),

		/**
		 * Indicates that the full game is already unlocked
		 */
		kFullGameUnlocked(7),

		/**
		 * Indicates that there are no available product to download
		 */
		kNoAvailableProduct(8),

		/**
		 * Indicates that the UI is already displayed
		 */
		kAlreadyDisplayed(9);

		private int _code;

		ErrorCode(int code) {
			_code = code;
		}

		public static ErrorCode fromInt(int code) {
			for (ErrorCode c : ErrorCode.values()) {
				if (c.toInt() == code)
					return c;
			}

			// An unmatched code maps to kUnknown rather than throwing.
			return kUnknown;
		}

		public int toInt() {
			return _code;
		}
	}

	public interface GlobalIdListener {
		/**
		 * Indicates that classes whose interface is implemented by this method should be called
		 * when the value of the device's global id changes
		 *
		 * @param globalId value of the global id
		 */
		void onChanged(String globalId);
	}

	/**
	 * Helps to notify changes due to in app purchase operations
	 */
	public interface InAppPurchaseEventCallback {
		/**
		 * Prices are in whole currency units converted from micros; when no details exist, the
		 * price is 0 and the currency is an empty string.
		 */
		void onPurchaseFailed(String productId, double productPrice, String currencyCode, int errorCode);

		void onPurchaseProductRestored(String productId, double productPrice, String currencyCode, String purchaseId);

		void onPurchaseRestoreCompleted();

		/**
		 * The IAP code reports a fixed code here when a refresh is attempted before initialization
		 * completes.
		 */
		void onPurchaseRestoreFailed(int errorCode);

		void onPurchaseStarted(String productId, double productPrice, String currencyCode);

		/**
		 * purchaseId carries the Google Play purchase token.
		 */
		void onPurchaseSucceeded(String productId, double productPrice, String currencyCode, String purchaseId);
	}
}
