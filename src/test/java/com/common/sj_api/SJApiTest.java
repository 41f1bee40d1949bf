package com.common.sj_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvilin.monster.jd.Monster;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sjserver.SJServer;

/** SJ_API's calls, as the app sets it up, against the SJ stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SJApiTest {
	private SJServer server;

	@Before
	public void startAppAndServer() throws Exception {
		Robolectric.buildActivity(Monster.class).setup();
		server = new SJServer(0, SJ_API.GameID, SJ_API.KEY, SJ_API.IV, SJ_API.APKID);
		SJ_API.Url = server.url();
	}

	@After
	public void stopServer() {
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
		assertEquals("1002", code(SJ_API.CreateMember("alice", "other", "1")));
	}

	@Test
	public void loginChecksThePassword() throws Exception {
		SJ_API.CreateMember("alice", "secret1", "1");
		assertEquals("alice", answer(SJ_API.Login("1", "alice", "secret1", "1", "")).getString("Account"));
		assertEquals("1003", code(SJ_API.Login("1", "alice", "wrong", "1", "")));
	}

	@Test
	public void editPasswordChangesTheLogin() throws Exception {
		SJ_API.CreateMember("alice", "secret1", "1");
		assertEquals("0000", code(SJ_API.EditPassword("alice", "secret1", "secret2", "1")));
		assertEquals("0000", code(SJ_API.Login("1", "alice", "secret2", "1", "")));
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
		assertTrue("answered without retries", System.currentTimeMillis() - start < 2500);
	}
}
