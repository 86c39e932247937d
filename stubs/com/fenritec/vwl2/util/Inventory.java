/*
 * Stand-in for the inventory of the app store's billing service, which is not rebuilt here. It
 * answers unpaid: it holds no purchase, so only the sample test chapter is open. Nothing in the app
 * adds a purchase; only a test's own call to addPurchase does.
 */
package com.fenritec.vwl2.util;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

	private final Set<String> purchases = new HashSet<String>();

	public boolean hasPurchase(String sku) {
		return purchases.contains(sku);
	}

	public void addPurchase(String sku) {
		purchases.add(sku);
	}
}
