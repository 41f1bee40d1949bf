package com.galvilin.monster.jd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by Monster: once a minute it broadcasts to PushReceiver, without a "type" extra, so
 * that the stored schedule is scanned (PushReceiver.pushNotify).
 */
public class PushService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent it = new Intent(this, PushReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each start, so the
		// repeating alarm is replaced, not added.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 60 * 1000, sender);
		// After a kill the system restarts the service, and the alarm is set again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
