package com.common.sj_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.common.sj_api.util.IabHelper;
import com.galvilin.monster.jd.Monster;
import com.galvilin.monster.jd.SenjiaHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sjserver.SJServer;

/** The game's purchase: an SJ order, the Google Play flow, and the payment reported to SJ. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
	private SJServer server;

	@Before
	public void startAppAndServer() throws Exception {
		Robolectric.buildActivity(Monster.class).setup();
		server = new SJServer(0, SJ_API.GameID, SJ_API.KEY, SJ_API.IV, SJ_API.APKID);
		SJ_API.Url = server.url();
		SJ_API.CreateMember("alice", "secret1", "1");
	}

	@After
	public void stop() {
		IabHelper.setPaying(false);
		server.stop();
	}

	private static String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void unpaidPurchaseLeavesTheOrderUnpaid() {
		assertTrue(SenjiaHandler.pay("1", "alice", "1", "", 0));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(server.isPaid(GoogleApi._OrderNo));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void paidPurchaseIsConsumedAndReported() {
		IabHelper.setPaying(true);
		assertTrue(SenjiaHandler.pay("1", "alice", "1", "", 1));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(server.isPaid(GoogleApi._OrderNo));
		assertEquals("付款成功(Pay Success)", latestDialogTitle());
	}

	@Test
	public void purchaseLeftInTheInventoryIsReportedOnTheNextPurchase() throws Exception {
		String orderNo = new JSONObject(SJ_API.CreateOrder("1", "alice", "1", GoogleApi.skus[1], ""))
				.getString("OrderNo");
		IabHelper.buy(GoogleApi.skus[1], orderNo);

		assertTrue(GoogleApi.GoToPay(0));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(server.isPaid(orderNo));
		assertEquals("訂單重新發送", latestDialogTitle());
	}

	@Test
	public void payForAnUnknownAccountStartsNoPurchase() {
		IabHelper.setPaying(true);
		assertFalse(SenjiaHandler.pay("1", "nobody", "1", "", 0));
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
