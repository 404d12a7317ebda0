/*
 * Tests the boot receiver and the service watchdog through Robolectric's alarm manager shadow.
 * Boot schedules a GPSService start only when auto start is on. The watchdog reschedules its own
 * check and, when the service is not running, a restart too, unless the user has set not_restart.
 */
package com.valranor.app;

import static com.valranor.app.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The boot receiver and the watchdog alarm */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	static void assertAlarm(ScheduledAlarm alarm, Class<?> target, int seconds) {
		long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
		// Alarms are set relative to the clock, so the trigger must fall within the two seconds
		// before now plus seconds; 30 allows 28 to 30 seconds ahead. The PendingIntent must target
		// the given class.
		assertTrue(in > (seconds - 2) * 1000L && in <= seconds * 1000L);
		assertEquals(target.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void bootStartsServiceByAlarmOnlyWithAutoStart() {
		// With auto start off, boot schedules nothing even though not_restart is set.
		prefs().edit().putBoolean("pref_auto", false).putBoolean("not_restart", true).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		prefs().edit().putBoolean("pref_auto", true).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// With auto start on, boot clears not_restart and schedules GPSService 30 seconds ahead as
		// a service intent. Firing that alarm starts the service.
		assertFalse(prefs().getBoolean("not_restart", true));
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertAlarm(alarm, GPSService.class, 30);
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		alarms().fireAlarm(alarm);
		assertEquals(GPSService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void watchdogRestartsServiceUnlessStoppedByUser() {
		prefs().edit().putBoolean("not_restart", true).commit();
		app().sendBroadcast(new Intent(app(), Receiver_ServiceChecker.class));
		idle();
		// A not_restart flag set by the user keeps the watchdog from scheduling anything, not even
		// its next check.
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		prefs().edit().putBoolean("not_restart", false).commit();
		running(true);
		app().sendBroadcast(new Intent(app(), Receiver_ServiceChecker.class));
		idle();
		List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		// Service running: only the watchdog's own next check, 60 seconds ahead.
		assertEquals(1, scheduled.size());
		assertAlarm(scheduled.get(0), Receiver_ServiceChecker.class, 60);

		running(false);
		app().sendBroadcast(new Intent(app(), Receiver_ServiceChecker.class));
		idle();
		// Service not running: a GPSService restart 10 seconds ahead plus the next check 60
		// seconds ahead. getNextScheduledAlarm removes each alarm as it returns it.
		ScheduledAlarm restart = alarms().getNextScheduledAlarm();
		assertAlarm(restart, GPSService.class, 10);
		assertTrue(shadowOf(restart.operation).isServiceIntent());
		assertAlarm(alarms().getNextScheduledAlarm(), Receiver_ServiceChecker.class, 60);
	}
}
