/*
 * Launches Monster through Robolectric's setup and checks in one pass what onCreate leaves behind:
 * Monster.instance set, the wake lock held, PushService started with its action, SJ and billing
 * settings read from resources, and the billing helper created.
 */
package com.galvilin.monster.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.common.sj_api.GoogleApi;
import com.common.sj_api.SJ_API;
import com.senjia.run3go.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Monster launched as the launcher would, and what its onCreate sets going. */
@RunWith(RobolectricTestRunner.class)
public class MonsterTest {

	@Test
	public void startSetsGoingWhatTheGameNeeds() {
		Monster monster = Robolectric.buildActivity(Monster.class).setup().get();

		assertSame(monster, Monster.instance);
		assertTrue(monster.wakeLock.isHeld());
		Intent service = shadowOf(monster).getNextStartedService();
		assertEquals("com.galvilin.monster.jd.startPushIntent", service.getAction());
		assertEquals(PushService.class.getName(), service.getComponent().getClassName());
		assertEquals(monster.getString(R.string.sj_url), SJ_API.Url);
		assertEquals(monster.getString(R.string.sj_game_id), SJ_API.GameID);
		// The google_skus resource array holds two product ids, indexed 0 and 1 by pay.
		assertEquals(2, GoogleApi.skus.length);
		assertNotNull(GoogleApi.mHelper);

		// A full back press, down then up, must leave the activity running.
		monster.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		monster.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(monster.isFinishing());
	}
}
