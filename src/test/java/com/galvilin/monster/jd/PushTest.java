/*
 * Drives Push and PushReceiver through Robolectric. Monster's start yields the PushService intent,
 * and the service is started with it so that its repeating alarm exists. Each test then fires
 * alarms by interval and reads posted notifications by id. Schedules are built as
 * id|kind|time|text entries ended by ^, kind 2 with HH:MM and kind 3 with weekday:HH:MM. They are
 * matched against the real clock, so safeNow keeps tests clear of minute and hour edges.
 */
package com.galvilin.monster.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.senjia.run3go.R;
import com.umeng.message.UmengRegistrar;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Local notifications through Monster's start and the PushService's own alarm, and push registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Monster monster;
	private ShadowAlarmManager alarms;
	private NotificationManager notificationManager;
	private ShadowNotificationManager notifications;

	@Before
	public void startMonsterAndPushService() {
		monster = Robolectric.buildActivity(Monster.class).setup().get();
		Intent started = shadowOf(monster).getNextStartedService();
		// startCommand runs onStartCommand, which sets an RTC alarm to PushReceiver repeating
		// every 60 000 ms.
		Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
		alarms = shadowOf((AlarmManager) monster.getSystemService(Context.ALARM_SERVICE));
		notificationManager = (NotificationManager) monster.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(notificationManager);
	}

	/** Waits, when needed, so that this minute has a minute before it in its hour and ten seconds left. */
	private static Calendar safeNow() throws InterruptedException {
		Calendar now = Calendar.getInstance();
		// Ten seconds leave the scan time inside the current minute. Minute 0 is skipped so that
		// HH:00 is always earlier in the hour, as the catch-up tests need.
		while (now.get(Calendar.SECOND) >= 50 || now.get(Calendar.MINUTE) == 0) {
			Thread.sleep(1000);
			now = Calendar.getInstance();
		}
		return now;
	}

	private static String two(int n) {
		// Pads to two digits: 7 gives 07, 12 stays 12.
		return n <= 9 ? "0" + n : "" + n;
	}

	/** Monday is 1, Sunday 7. */
	private static int weekday(Calendar now, int daysLater) {
		// Calendar counts Sunday 1 to Saturday 7. Monday gives (2 + 5) % 7 + 1 = 1, Sunday gives
		// (1 + 5) % 7 + 1 = 7, and daysLater 1 from Sunday gives 1.
		return (now.get(Calendar.DAY_OF_WEEK) + 5 + daysLater) % 7 + 1;
	}

	private void fireAlarm(long interval) {
		// Fires only alarms with this repeat interval: 60 000 selects the service's scan, and 0
		// selects the one-shot alarms sendNotify sets.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.getIntervalMs() == interval) {
				alarms.fireAlarm(alarm);
			}
		}
		// Idling the main looper lets the receiver run before notifications are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String textOf(int id) {
		Notification notification = notifications.getNotification(id);
		return notification == null ? null : shadowOf(notification).getContentText().toString();
	}

	@Test
	public void dailyEntryForThisMinuteNotifiesOnceADay() throws Exception {
		Calendar now = safeNow();
		Push.initLocalPush("7|2|" + two(now.get(Calendar.HOUR_OF_DAY)) + ":" + two(now.get(Calendar.MINUTE)) + "|Come back^");
		fireAlarm(60 * 1000);

		Notification notification = notifications.getNotification(7);
		assertEquals("Come back", shadowOf(notification).getContentText().toString());
		assertEquals(monster.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
		assertEquals(Monster.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Cleared and fired again within the same minute: an entry already shown today must not be
		// shown again.
		notificationManager.cancelAll();
		fireAlarm(60 * 1000);
		assertEquals(0, notifications.size());
	}

	@Test
	public void dailyEntryEarlierInThisHourCatchesUp() throws Exception {
		Calendar now = safeNow();
		Push.initLocalPush("8|2|" + two(now.get(Calendar.HOUR_OF_DAY)) + ":00|Missed it^");
		fireAlarm(60 * 1000);

		assertEquals("Missed it", textOf(8));
	}

	@Test
	public void weeklyEntriesNotifyOnTheirDayOnly() throws Exception {
		Calendar now = safeNow();
		String hour = two(now.get(Calendar.HOUR_OF_DAY));
		Push.initLocalPush("31|3|" + weekday(now, 0) + ":" + hour + ":" + two(now.get(Calendar.MINUTE)) + "|Now^"
				+ "32|3|" + weekday(now, 0) + ":" + hour + ":00|Earlier^"
				+ "33|3|" + weekday(now, 1) + ":" + hour + ":00|Tomorrow^");
		fireAlarm(60 * 1000);

		assertEquals("Now", textOf(31));
		assertEquals("Earlier", textOf(32));
		// Tomorrow's weekday must not fire today even though its time has passed.
		assertNull(textOf(33));
	}

	@Test
	public void timedEntryNotifiesInItsMinute() throws Exception {
		safeNow();
		PushReceiver.reFreashPushData(9, "Event starts", System.currentTimeMillis());
		fireAlarm(60 * 1000);

		assertEquals("Event starts", textOf(9));
	}

	@Test
	public void sendNotifyShowsItsBodyWhenItsAlarmFires() {
		long start = System.currentTimeMillis();
		Push.sendNotify(5, "Energy is full", "60");
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.getIntervalMs() == 0) {
				// The delay string is read as seconds: "60" puts the one-shot alarm at least 60
				// 000 ms after start.
				assertTrue(alarm.getTriggerAtMs() >= start + 60 * 1000);
			}
		}
		fireAlarm(0);

		assertEquals("Energy is full", textOf(5));
	}

	@Test
	public void initPushHandsTheRegistrationIdToTheLuaCallback() {
		Push.initPush(42);
		shadowOf(Looper.getMainLooper()).idle();

		String id = UmengRegistrar.getRegistrationId(monster);
		assertTrue(id.length() > 0);
		// The first log under the Lua bridge tag must record the call to function 42 with the
		// registration id.
		assertEquals("call 42 " + id, ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").get(0).msg);
	}
}
