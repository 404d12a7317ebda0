/*
 * Drives a running GPSService with broadcasts, simulated fixes, GPS status events and direct
 * provider status calls, then checks the files and notifications it writes. Waypoints go to
 * points.wpt in the OziExplorer text format and the track goes to track.kml. The service
 * notification follows both the GPS state and the notification preference. Each test starts
 * tracking from the launched screen before feeding events.
 */
package com.valranor.app;

import static com.valranor.app.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.preference.CheckBoxPreference;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the running service does with fixes, broadcasts and provider states */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

	@Test
	public void autoPointAtLastLocation() throws Exception {
		settings(R.string.sndtype_byhands, "-");
		startTracking(launch());
		app().sendBroadcast(new Intent("club_create_point_intent"));   // no fix yet: no place for a point
		idle();
		assertTrue(!tracks("points.wpt").exists());
		fix(55.75, 37.5, 0);

		app().sendBroadcast(new Intent("club_create_point_intent"));
		idle();

		String points = read(tracks("points.wpt"));
		assertTrue(points, points.startsWith("OziExplorer Waypoint File Version 1.1\n"));
		// The point line starts with -1, then a generated name, then the latitude and longitude of
		// the last fix.
		assertTrue(points, points.matches("(?s).*\n-1,\\d\\d:\\d\\d/\\d\\d:\\d\\d:\\d{4},55.75,37.5,.*"));
	}

	@Test
	public void speedViolationStartAndStopWaypoints() throws Exception {
		settings(R.string.sndtype_byhands, "-");
		// Speed limit 60 km/h, checked over a 100 m control distance.
		prefs().edit().putBoolean("pref_speed_control", true).putInt("pref_speed_value", 60)
				.putInt("pref_control_distance_value", 100).commit();
		startTracking(launch());
		gpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX);

		fix(55.75, 37.5, 20);   // 72 km/h
		fix(55.75, 37.5, 20);   // not yet the 100 m
		assertTrue(!tracks("points.wpt").exists());
		// 0.0625 degrees of longitude at latitude 55.75 is close to 3.9 km, well past the 100 m at
		// 72 km/h, so the speeding point is placed at this fix.
		fix(55.75, 37.5625, 20);
		fix(55.75, 37.625, 10);   // 36 km/h

		String points = read(tracks("points.wpt"));
		assertTrue(points, points.contains("\n-1,Превышение скорости,55.75,37.5625,"));
		// The on marker carries the 60 km/h limit.
		assertTrue(points, points.contains(", 65535,60_on|, "));
		// The stop label gives the length of the speeding stretch, from 37.5625 to 37.625, again
		// close to 3.9 km.
		assertTrue(points, points.contains("\n-1,Стоп 3.93 км,55.75,37.625,"));
		assertTrue(points, points.contains(", 65535,60_off|, "));
		// Ten more fixes under the limit, 1/16 degree apart, add no point, so the file stays
		// exactly the same.
		for (int i = 1; i <= 10; i++)
			fix(55.75, 37.625 + i / 16.0, 10);
		assertEquals(points, read(tracks("points.wpt")));
	}

	@Test
	public void notificationFollowsGpsStateAndPreference() {
		settings(R.string.sndtype_byhands, "-");
		prefs().edit().putBoolean("pref_notification_icon", true).commit();
		startTracking(launch());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(Constants.NOTIFICATION);
		// While no fix has come, the icon is yellow with the waiting text, and the notification
		// cannot be cleared.
		assertEquals(R.drawable.icon_yellow, shown.icon);
		assertEquals(app().getString(R.string.notification_gps_wait), shadowOf(shown).getContentText().toString());
		assertTrue((shown.flags & Notification.FLAG_NO_CLEAR) != 0);

		gpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX);
		assertEquals(R.drawable.icon, shadowOf(nm).getNotification(Constants.NOTIFICATION).icon);

		SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		CheckBoxPreference icon = (CheckBoxPreference) screen.findPreference("pref_notification_icon");
		// Unticking the preference removes the notification at once.
		icon.performClick(screen.getPreferenceScreen());
		assertNull(shadowOf(nm).getNotification(Constants.NOTIFICATION));
		// Ticking again posts it once the main looper runs, with the icon for the current GPS
		// state.
		icon.performClick(screen.getPreferenceScreen());
		idle();
		assertEquals(R.drawable.icon, shadowOf(nm).getNotification(Constants.NOTIFICATION).icon);

		// After GPS stops, an off-on pair of clicks posts the notification again, now red with the
		// GPS-off text.
		gpsEvent(GpsStatus.GPS_EVENT_STOPPED);
		icon.performClick(screen.getPreferenceScreen());
		icon.performClick(screen.getPreferenceScreen());
		idle();
		shown = shadowOf(nm).getNotification(Constants.NOTIFICATION);
		assertEquals(R.drawable.icon_red, shown.icon);
		assertEquals(app().getString(R.string.notification_gps_off), shadowOf(shown).getContentText().toString());
	}

	@Test
	public void externalGpsStatusClosesAndOpensSections() throws Exception {
		settings(R.string.sndtype_byhands, "-");
		// With pref_external_gps set, provider status changes open and close track sections.
		prefs().edit().putBoolean("pref_external_gps", true).commit();
		ValraNor activity = launch();
		GPSService service = startTracking(activity).get();
		Button start = activity.findViewById(R.id.btn_start);

		fix(55.75, 37.5, 0);
		assertEquals(R.drawable.startbtngreen, TrackingTest.background(start));
		// Calls the listener callback directly to report the GPS provider out of service, which
		// turns the button red.
		service.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
		idle();
		assertEquals(R.drawable.startbtnred, TrackingTest.background(start));
		// A fix taken while out of service must not reach the track.
		fix(55.75, 37.625, 0);
		service.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
		idle();
		assertEquals(R.drawable.startbtngreen, TrackingTest.background(start));
		fix(55.75, 37.75, 0);

		String kml = read(tracks("track.kml"));
		// The out-of-service spell closes the first Placemark after 37.5, and the fix at 37.75
		// opens a new one.
		assertTrue(kml, kml.contains("<coordinates>37.5,55.75,0.0\n</coordinates>\n</LineString>\n</Placemark>\n<Placemark>"));
		assertTrue(kml, kml.endsWith("<coordinates>37.75,55.75,0.0\n"));
		assertTrue(!kml.contains("37.625,"));
	}
}
