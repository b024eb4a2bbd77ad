/*
 * Stand-in for Google Play in-app billing's Purchase (see IabHelper): the item, the payload given
 * at the purchase and its token.
 */
package com.fenbetra.racetimerlive;

public class Purchase {
	private final String sku;
	private final String developerPayload;
	private final String token;

	Purchase(String sku, String developerPayload, String token) {
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}
}
