package com.galvilin.monster.jd;

import android.content.Intent;
import android.content.res.Resources;

import com.common.sj_api.GoogleApi;
import com.common.sj_api.SJ_API;
import com.senjia.run3go.R;

import org.json.JSONObject;

/**
 * Joins Monster to the SJ platform (SJ_API) and its Google Play purchase flow (GoogleApi).
 */
public class SenjiaHandler {

	/** Loads the SJ and Google Play settings from resources and sets up billing. */
	public static void initSenjia() {
		// Monster.instance must be set before this; the resources come from it.
		Resources res = Monster.instance.getResources();
		SJ_API.GameID = res.getString(R.string.sj_game_id);
		SJ_API.KEY = res.getString(R.string.sj_key);
		SJ_API.IV = res.getString(R.string.sj_iv);
		SJ_API.APKID = res.getString(R.string.sj_apk_id);
		SJ_API.Url = res.getString(R.string.sj_url);
		GoogleApi.base64EncodedPublicKey = res.getString(R.string.google_public_key);
		GoogleApi.skus = res.getStringArray(R.array.google_skus);
		GoogleApi.th = Monster.instance;
		GoogleApi.sst();
	}

	/** Buys item id: creates its SJ order, whose number goes with the Google Play purchase. */
	public static boolean pay(String ServerNo, String Account, String PlatformID, String IP, int id) {
		try {
			// id indexes GoogleApi.skus, read from R.array.google_skus. An id outside it is caught
			// and gives false.
			String answer = SJ_API.CreateOrder(ServerNo, Account, PlatformID, GoogleApi.skus[id], IP);
			JSONObject json = new JSONObject(answer);
			// Only "0000" goes on to the purchase. Any other code, an answer that is not JSON, or
			// a failed request gives false, and no purchase flow starts.
			if ("0000".equals(json.getString("StatusCode"))) {
				GoogleApi._OrderNo = json.getString("OrderNo");
				return GoogleApi.GoToPay(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/** True when the billing helper took the result as its own. */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return GoogleApi.mHelper != null && GoogleApi.mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public static void onActiveDestroy() {
		if (GoogleApi.mHelper != null) {
			GoogleApi.mHelper.dispose();
			// Cleared so that onActivityResult gives false after dispose.
			GoogleApi.mHelper = null;
		}
	}
}
