package com.bradero.ghsdk.vending;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The purchases that the player owns, as the store last answered
 */
public class Inventory {
	private final List<Purchase> _purchases = new ArrayList<>();

	/**
	 * Returns a copy of the owned purchases
	 *
	 * @return the owned purchases
	 */
	public synchronized List<Purchase> getAllPurchases() {
		return new ArrayList<>(_purchases);
	}

	synchronized void setPurchases(List<Purchase> purchases) {
		_purchases.clear();
		_purchases.addAll(purchases);
	}

	synchronized void removePurchase(String purchaseToken) {
		for (Iterator<Purchase> it = _purchases.iterator(); it.hasNext(); ) {
			if (it.next().getPurchaseToken().equals(purchaseToken))
				it.remove();
		}
	}
}
