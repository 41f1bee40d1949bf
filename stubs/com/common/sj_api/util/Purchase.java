// Stand-in for Google Play billing (the IabHelper sample classes): a purchase of one product,
// with the JSON that the store hands over (productId, developerPayload, purchaseToken).
package com.common.sj_api.util;

public class Purchase {
	private final String sku;
	private final String originalJson;

	/**
	 * The sku is taken as given, whereas the Google sample reads it from the JSON.
	 */
	public Purchase(String sku, String originalJson) {
		this.sku = sku;
		this.originalJson = originalJson;
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
