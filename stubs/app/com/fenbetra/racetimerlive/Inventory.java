/*
 * Stand-in for Google Play in-app billing's Inventory (see IabHelper): the purchases not yet
 * consumed.
 */
package com.fenbetra.racetimerlive;

import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = purchases;
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
