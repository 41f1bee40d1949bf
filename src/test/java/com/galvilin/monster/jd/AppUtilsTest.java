/*
 * Checks the helpers the game calls on a Robolectric-built Monster: version name, clipboard, IMEI,
 * JSON device info, the query-string device ID, URL opening and the wake lock. Setup gives Wi-Fi a
 * fixed MAC so that the device-info fallback has a known value. Each test sets the telephony
 * device ID it needs through the shadow TelephonyManager.
 */
package com.galvilin.monster.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** The device and app helpers that the game calls on the running Monster. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
	private Monster monster;

	@Before
	public void startMonster() {
		monster = Robolectric.buildActivity(Monster.class).setup().get();
		// WifiInfo has no public constructor, so Shadow.newInstanceOf makes one whose MAC the
		// shadow can set.
		WifiInfo wifiInfo = Shadow.newInstanceOf(WifiInfo.class);
		shadowOf(wifiInfo).setMacAddress("0a:1b:2c:3d:4e:5f");
		shadowOf((WifiManager) monster.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
	}

	private void setDeviceId(String id) {
		shadowOf((TelephonyManager) monster.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
	}

	@Test
	public void versionNameIsTheManifests() {
		assertEquals("1.0", AppUtils.getAppVersionName());
	}

	@Test
	public void clipboardGivesBackTheTextSet() {
		AppUtils.setClipText("first copy");
		assertEquals("first copy", AppUtils.getClipText());
		AppUtils.setClipText("second copy");
		assertEquals("second copy", AppUtils.getClipText());

		// A styled clip set directly on the clipboard must still come back as its plain
		// characters.
		SpannableString styled = new SpannableString("bold copy");
		styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
		((ClipboardManager) monster.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("game", styled));
		assertEquals("bold copy", AppUtils.getClipText());
	}

	@Test
	public void imeiIsTheDeviceIdElseUnknown() {
		setDeviceId("356938035643809");
		assertEquals("356938035643809", AppUtils.getIMEI());
		setDeviceId(null);
		// A null device ID gives the literal Unknown.
		assertEquals("Unknown", AppUtils.getIMEI());
	}

	@Test
	public void deviceInfoFallsBackFromTheDeviceIdToTheMac() throws Exception {
		setDeviceId("356938035643809");
		// AppUtils and Monster each build this JSON, and both must give the same two fields.
		for (String info : new String[] { AppUtils.getDeviceInfo(monster), Monster.getDeviceInfo(monster) }) {
			JSONObject json = new JSONObject(info);
			assertEquals("0a:1b:2c:3d:4e:5f", json.getString("mac"));
			assertEquals("356938035643809", json.getString("device_id"));
		}
		// An empty device ID counts as missing, so device_id falls back to the MAC.
		setDeviceId("");
		assertEquals("0a:1b:2c:3d:4e:5f", new JSONObject(AppUtils.getDeviceInfo(monster)).getString("device_id"));
		assertEquals("0a:1b:2c:3d:4e:5f", new JSONObject(Monster.getDeviceInfo(monster)).getString("device_id"));
	}

	@Test
	public void deviceIdListsThePackageAndDevice() {
		// The space shows that values are URL-encoded: 35 69 comes back as 35+69.
		setDeviceId("35 69");
		Map<String, String> fields = new HashMap<String, String>();
		// Splits on & and then at the first = only. 15 keys are expected, with pn the package and
		// vc the version code.
		for (String pair : Monster.getDeviceID().split("&")) {
			fields.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		assertEquals(15, fields.size());
		assertEquals("com.senjia.run3go", fields.get("pn"));
		assertEquals("1", fields.get("vc"));
		assertEquals("35+69", fields.get("im"));
	}

	@Test
	public void openUrlViewsTheUrl() {
		AppUtils.openUrl("http://localhost/news?id=3");
		Intent started = shadowOf(monster).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://localhost/news?id=3", started.getDataString());
	}

	@Test
	public void keepWakeReleasesAndRetakesTheWakeLock() {
		// The first lock is kept because setKeepWake(1) may put a new lock in monster.wakeLock.
		// The old lock must be released and the current one held.
		PowerManager.WakeLock first = monster.wakeLock;
		Monster.setKeepWake(0);
		assertFalse(first.isHeld());
		Monster.setKeepWake(1);
		assertTrue(monster.wakeLock.isHeld());
	}
}
