package com.bradero.ghsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that has information and operations regarding the change in accessibility to Internet
 */
class Reachability {
	/**
	 * Contains a single instance of this class
	 */
	private static Reachability _instance;

	/**
	 * Indicates whether the initialization process has started or not
	 */
	private boolean _inited = false;

	/**
	 * Contains the last checked state of internet accessibility
	 */
	protected Types.NetworkStatus _lastNetworkStatus = Types.NetworkStatus.kNotReachable;

	/**
	 * Obtains the type of connection of the device
	 */
	private interface ReachabilityObtainer {
		/**
		 * Gets the accessibility status of the Internet
		 *
		 * @param context the context of the activity in which this function is executed
		 * @return an status of the Internet accessibility
		 */
		Types.NetworkStatus get(Context context);
	}

	/**
	 * Created lazily on first use and shared by all callers afterwards.
	 */
	public static Reachability instance() {
		if (_instance == null)
			_instance = new Reachability();

		return _instance;
	}

	//Update the network status reachability
	protected void _updateReachabilityStatus() {
		// Native is notified only on a change. Because the initial value is kNotReachable,
		// starting offline sends no notification.
		Types.NetworkStatus currentNetworkStatus = currentReachabilityStatus();
		if (currentNetworkStatus != _lastNetworkStatus) {
			_lastNetworkStatus = currentNetworkStatus;
			BradeRoSdkLib.ReachabilityUpdateStatus(_lastNetworkStatus.toInt());
		}
	}

	/**
	 * Checks whether the network connection is active or not
	 *
	 * @return an object that indicates the state of the network (cellular, wifi etc...)
	 */
	public Types.NetworkStatus currentReachabilityStatus() {
		ConnectivityManager connectivityManager = (ConnectivityManager) Util.getMainActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

		// A connection that is still being established already counts as reachable.
		if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting())
			return Types.NetworkStatus.kNotReachable;

		if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
			return Types.NetworkStatus.kReachableViaWiFi;

		// Any active network that is not WiFi is reported as WWAN.
		return Types.NetworkStatus.kReachableViaWWAN;
	}

	/**
	 * Initializes all the stuff required to know the state of network
	 *
	 * @return true once the initialization has started
	 */
	public boolean initialize() {
		// Only the first call does any work; every later call returns true.
		if (_inited)
			return _inited;

		_inited = true;

		// Ensure BradeRoSdkLib is properly initialized
		BradeRoSdkLib.initialize();

		//Update the initial status of reachability.
		_updateReachabilityStatus();

		// With a delay of 0, the first timer run follows the direct call immediately; after that
		// it repeats every 1000 ms on the Timer thread.
		new Timer().scheduleAtFixedRate(new TimerTask() {
			public void run() {
				//Update the network reachability status every second
				_updateReachabilityStatus();
			}
		}, 0, 1000);

		return _inited;
	}
}
