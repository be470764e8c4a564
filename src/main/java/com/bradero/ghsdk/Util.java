package com.bradero.ghsdk;

import android.app.Activity;

import com.bradero.lib.GF2Activity;

/**
 * Helpers shared by the SDK classes
 */
class Util {
	/**
	 * Returns the game's main activity, as GF2Activity keeps it
	 *
	 * @return the main activity, or null once it is gone
	 */
	static Activity getMainActivity() {
		return GF2Activity.mainActivity.get();
	}
}
