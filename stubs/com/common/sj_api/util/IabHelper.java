// Stand-in for Google Play in-app billing (the IabHelper sample class): there is no Play store
// here. It answers unpaid: setup succeeds, a purchase flow ends in a failed result and the
// inventory stays empty. Only a test's own call (setPaying, buy) makes it pay; a purchase then
// stays owned until it is consumed. Results are handed to the listeners at once.
package com.common.sj_api.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import org.json.JSONObject;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	private static boolean paying = false;
	private static final Inventory owned = new Inventory();

	/** For tests only: whether purchase flows are paid. */
	public static void setPaying(boolean pay) {
		paying = pay;
	}

	/** Makes sku owned, as a paid purchase with this developer payload. */
	public static Purchase buy(String sku, String payload) throws Exception {
		JSONObject json = new JSONObject();
		json.put("productId", sku);
		json.put("developerPayload", payload);
		json.put("purchaseToken", UUID.randomUUID().toString());
		Purchase purchase = new Purchase(sku, json.toString());
		owned.purchases.put(sku, purchase);
		return purchase;
	}

	private int mRequestCode = -1;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
	}

	/**
	 * The Google sample starts the Play purchase activity and ends the flow in
	 * handleActivityResult; this calls the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws Exception {
		mRequestCode = requestCode;
		if (!paying) {
			listener.onIabPurchaseFinished(new IabResult(IabResult.UNPAID, "Not paid: " + sku), null);
			return;
		}
		listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), buy(sku, extraData));
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for the request code of a purchase flow is billing's own; the flow itself has
		// already ended, as no flow goes through an activity here.
		return requestCode == mRequestCode;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		inventory.purchases.putAll(owned.purchases);
		listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refreshed."), inventory);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		owned.purchases.remove(purchase.getSku());
		listener.onConsumeFinished(purchase, new IabResult(IabResult.OK, "Consumed " + purchase.getSku()));
	}

	/**
	 * Empty here; the sample's dispose unbinds the billing service.
	 */
	public void dispose() {
	}
}
