/*
 * Runs SJ_API against a local SJServer built from the settings Monster's start loaded, covering
 * members, login, password change, orders, payment and the game's purchase path through
 * SenjiaHandler, GoogleApi and IabHelper. Each test gets a fresh activity and server, and the
 * server's URL replaces SJ_API.Url so that every call reaches it. Purchase tests idle the main
 * looper before checking the server and the latest dialog.
 */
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

/** SJ_API's calls, as the app sets it up, and the game's purchase, against the SJ stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SJApiTest {
	private SJServer server;

	@Before
	public void startAppAndServer() throws Exception {
		// onCreate loads the SJ settings from resources, and the server is built from them
		// afterwards so that both ends use the same values.
		Robolectric.buildActivity(Monster.class).setup();
		server = new SJServer(0, SJ_API.GameID, SJ_API.KEY, SJ_API.IV, SJ_API.APKID);
		// Set after setup because onCreate wrote the resource URL into SJ_API.Url.
		SJ_API.Url = server.url();
	}

	@After
	public void stop() {
		// paying is static in IabHelper and outlives the test, so a paid test would otherwise make
		// the next test's purchases pay.
		IabHelper.setPaying(false);
		server.stop();
	}

	private static JSONObject answer(String answer) throws Exception {
		return new JSONObject(answer);
	}

	private static String code(String answer) throws Exception {
		return answer(answer).getString("StatusCode");
	}

	@Test
	public void randomMemberSignsUpAMemberWhoCanLogIn() throws Exception {
		JSONObject member = answer(SJ_API.RandomMember());
		assertEquals("0000", member.getString("StatusCode"));
		assertEquals("0000", code(SJ_API.Login("1", member.getString("Account"), member.getString("Password"), "1", "")));
	}

	@Test
	public void createMemberRefusesAnAccountThatExists() throws Exception {
		assertEquals("0000", code(SJ_API.CreateMember("alice", "secret1", "1")));
		assertEquals("0000", code(SJ_API.CreateMember("bob", "secret2", "1")));
		// Repeating an existing account gives 1002, while a different new account still gets 0000.
		assertEquals("1002", code(SJ_API.CreateMember("alice", "other", "1")));
	}

	@Test
	public void loginChecksThePassword() throws Exception {
		SJ_API.CreateMember("alice", "secret1", "1");
		assertEquals("alice", answer(SJ_API.Login("1", "alice", "secret1", "1", "")).getString("Account"));
		assertEquals("1003", code(SJ_API.Login("1", "alice", "wrong", "1", "")));

		// A quote and a backslash in the account and password must come back unchanged.
		SJ_API.CreateMember("al\"ice\\", "se\"cret", "1");
		assertEquals("al\"ice\\", answer(SJ_API.Login("1", "al\"ice\\", "se\"cret", "1", "")).getString("Account"));
	}

	@Test
	public void editPasswordChangesTheLogin() throws Exception {
		SJ_API.CreateMember("alice", "secret1", "1");
		assertEquals("0000", code(SJ_API.EditPassword("alice", "secret1", "secret2", "1")));
		assertEquals("0000", code(SJ_API.Login("1", "alice", "secret2", "1", "")));
		// The old password now fails with 1003, the same code as any wrong password.
		assertEquals("1003", code(SJ_API.Login("1", "alice", "secret1", "1", "")));
	}

	@Test
	public void payLoginLogsInForPayment() throws Exception {
		SJ_API.CreateMember("alice", "secret1", "1");
		assertEquals("0000", code(SJ_API.PayLogin("1", "alice", "secret1", "1")));
	}

	@Test
	public void createOrderIsOnlyForMembers() throws Exception {
		SJ_API.CreateMember("alice", "secret1", "1");
		JSONObject order = answer(SJ_API.CreateOrder("1", "alice", "1", "gem_60", ""));
		assertEquals("0000", order.getString("StatusCode"));
		assertFalse(server.isPaid(order.getString("OrderNo")));
		assertEquals("1001", code(SJ_API.CreateOrder("1", "nobody", "1", "gem_60", "")));
	}

	@Test
	public void goToPayPaysAnOrderOnce() throws Exception {
		SJ_API.CreateMember("alice", "secret1", "1");
		String orderNo = answer(SJ_API.CreateOrder("1", "alice", "1", "gem_60", "")).getString("OrderNo");
		assertEquals("0000", code(SJ_API.GoToPay(orderNo, "{}", "")));
		assertTrue(server.isPaid(orderNo));

		long start = System.currentTimeMillis();
		assertEquals("1002", code(SJ_API.GoToPay(orderNo, "{}", "")));
		// A second payment of the paid order is refused with 1002, and the 2.5 s bound checks that
		// the refusal comes back at once rather than after retries.
		assertTrue("answered without retries", System.currentTimeMillis() - start < 2500);
	}

	// The game's purchase: an SJ order, the Google Play flow, and the payment reported to SJ.

	private static String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void unpaidPurchaseLeavesTheOrderUnpaid() throws Exception {
		SJ_API.CreateMember("alice", "secret1", "1");
		// The order is created and the flow starts, so pay returns true, but IabHelper is not
		// paying. No payment reaches the server and no dialog shows.
		assertTrue(SenjiaHandler.pay("1", "alice", "1", "", 0));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(server.isPaid(GoogleApi._OrderNo));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void paidPurchaseIsConsumedAndReported() throws Exception {
		SJ_API.CreateMember("alice", "secret1", "1");
		IabHelper.setPaying(true);
		// With paying on, item 1's flow returns an owned purchase, and the test expects the order
		// paid and the success dialog shown.
		assertTrue(SenjiaHandler.pay("1", "alice", "1", "", 1));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(server.isPaid(GoogleApi._OrderNo));
		assertEquals("付款成功(Pay Success)", latestDialogTitle());
	}

	@Test
	public void purchaseLeftInTheInventoryIsReportedOnTheNextPurchase() throws Exception {
		SJ_API.CreateMember("alice", "secret1", "1");
		String orderNo = new JSONObject(SJ_API.CreateOrder("1", "alice", "1", GoogleApi.skus[1], ""))
				.getString("OrderNo");
		// An unconsumed purchase of sku 1 whose payload is the order number, like a flow that
		// ended before it was reported.
		IabHelper.buy(GoogleApi.skus[1], orderNo);

		// Buying item 0 is expected to report that leftover purchase's order and to show a dialog
		// with this title.
		assertTrue(GoogleApi.GoToPay(0));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(server.isPaid(orderNo));
		assertEquals("訂單重新發送", latestDialogTitle());
	}

	@Test
	public void payForAnUnknownAccountStartsNoPurchase() {
		IabHelper.setPaying(true);
		// CreateOrder fails for an unknown account, so pay returns false and no billing flow or
		// dialog follows, even with paying on.
		assertFalse(SenjiaHandler.pay("1", "nobody", "1", "", 0));
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
