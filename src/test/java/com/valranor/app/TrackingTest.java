/*
 * Tests the start button and the GPSService it starts: recording a thinned track and refusing to
 * start with GPS off, missing settings or an ended event. It also covers the service opening the
 * screen when started alone, packing the track into numbered archives on stop, and replacing
 * timers and listeners when a second start command arrives. After each click the test runs the
 * requested service through startedService, because Robolectric only records the start request.
 */
package com.valranor.app;

import static com.valranor.app.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.provider.Settings;
import android.widget.Button;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start button, the service it starts, and stopping it */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	static int background(Button button) {
		// The drawable resource the background was created from, which tells the yellow, green and
		// red states apart.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	@Test
	public void startRecordsThinnedTrackAndShowsDistance() throws Exception {
		settings(R.string.sndtype_byhands, "-");
		gpsEnabled(true);
		ValraNor activity = launch();
		Button start = activity.findViewById(R.id.btn_start);

		start.performClick();
		// The button becomes the stop button and stays yellow until the first fix.
		assertEquals("Стоп", start.getText().toString());
		assertEquals(R.drawable.startbtnyellow, background(start));
		startedService();
		// By the time the service has started, ToSend, Sended with the member's folder, and
		// BadTracks all exist.
		assertTrue(tracks("ToSend").isDirectory());
		assertTrue(tracks("Sended/crew1").isDirectory());
		assertTrue(tracks("BadTracks").isDirectory());

		gpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX);
		assertEquals(R.drawable.startbtngreen, background(start));
		assertTrue(activity.findViewById(R.id.btn_photopoint).isEnabled());

		fix(55.75, 37.5, 0);
		fix(55.75, 37.5001, 0);   // 7 m: under the 10 m thinning
		// 37.5002 is about 12.6 m from the first kept point, over the 10 m, so it is written right
		// after 37.5.
		fix(55.75, 37.5002, 0);
		String kml = read(tracks("track.kml"));
		assertTrue(kml, kml.contains("<coordinates>37.5,55.75,0.0\n37.5002,55.75,0.0\n"));
		assertFalse(kml.contains("37.5001,"));
		// Those 12.6 m are held as 13 in localwaydistance, and both the local and total fields
		// show 0.02.
		assertEquals(13, prefs().getInt("localwaydistance", 0));
		assertEquals("0.02", text(activity, R.id.tbl_way_local));
		assertEquals("0.02", text(activity, R.id.tbl_way));
	}

	@Test
	public void startRefusedSaysWhy() {
		settings(R.string.sndtype_byhands, "-");
		gpsEnabled(false);
		ValraNor activity = launch();
		Button start = activity.findViewById(R.id.btn_start);

		start.performClick();
		// The service is started even with GPS off and does the refusing, so its start request
		// must still be consumed.
		startedService();
		assertEquals("Старт", start.getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.gps_sett_button).performClick();
		Intent gpsSettings = shadowOf(activity).getNextStartedActivity();
		// The GPS dialog's settings button opens the location source settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, gpsSettings.getAction());
		shadowOf(activity).receiveResult(gpsSettings, Activity.RESULT_CANCELED, null);
		// Coming back with RESULT_CANCELED shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());

		gpsEnabled(true);
		// An empty login counts as missing settings.
		prefs().edit().putString("pref_login", "").commit();
		start.performClick();
		startedService();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.not_settings_alert_message), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(SettingsScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		settings(R.string.sndtype_byhands, "-");
		// An event end date in the past refuses the start with the invalid date alert.
		prefs().edit().putString("pref_date_end", "2020-01-01 00:00:00").commit();
		start.performClick();
		startedService();
		assertEquals(activity.getString(R.string.invalid_date_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Старт", start.getText().toString());
	}

	@Test
	public void serviceStartedWithoutScreenOpensItWithTheEvent() {
		settings(R.string.sndtype_byhands, "-");
		gpsEnabled(false);
		// Started without the screen and with GPS off, the service opens the main screen itself.
		app().startService(new Intent(app(), GPSService.class));
		startedService();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		// The event extra tells the opened screen which dialog to show.
		assertEquals("club_no_gps_intent", opened.getStringExtra("event"));
		Robolectric.buildActivity(ValraNor.class, opened).setup();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.gps_cancel_button));

		gpsEnabled(true);
		// With GPS on but no member, the opened screen goes straight on to settings.
		prefs().edit().putString("pref_member", "").commit();
		app().startService(new Intent(app(), GPSService.class));
		startedService();
		opened = shadowOf(app()).getNextStartedActivity();
		ValraNor activity = Robolectric.buildActivity(ValraNor.class, opened).setup().get();
		assertEquals(SettingsScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void stopPacksTrackIntoNumberedArchives() throws Exception {
		settings(R.string.sndtype_byhands, "-");
		gpsEnabled(true);
		ValraNor activity = launch();
		Button start = activity.findViewById(R.id.btn_start);
		// Two start-stop rounds: the fix at 38.5 is packed into track1.zip and the fix at 39.5
		// into track2.zip.
		for (int n = 1; n <= 2; n++) {
			start.performClick();
			ServiceController<GPSService> service = startedService();
			gpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX);
			fix(55.75, 37.5 + n, 0);
			start.performClick();
			assertEquals(GPSService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
			// The click only asks Android to stop the service; destroy runs onDestroy, which
			// writes the archive checked below.
			service.destroy();
			try (ZipFile zip = new ZipFile(tracks("ToSend/track" + n + ".zip"))) {
				String kml = new String(zip.getInputStream(zip.getEntry("track.kml")).readAllBytes(), "UTF-8");
				// (37.5 + n) prints as 38.5 or 39.5, the longitude of the round's only fix,
				// followed by the closing coordinates tag.
				assertTrue(kml, kml.contains((37.5 + n) + ",55.75,0.0\n</coordinates>"));
				assertTrue(kml.endsWith("</Document>\n"));
				// group.txt holds the member name with no line break.
				assertEquals("crew1", new String(zip.getInputStream(zip.getEntry("group.txt")).readAllBytes(), "UTF-8"));
			}
		}
		// Packing leaves no open track.kml behind.
		assertFalse(tracks("track.kml").exists());
	}

	@Test
	public void secondStartCommandReplacesWhatTheFirstStarted() throws Exception {
		// Sending by time every 5 gives the service a send timer to replace.
		settings(R.string.sndtype_time, "5");
		ServiceController<GPSService> service = startTracking(launch());
		Timer wayTime = timer(service, "waytimecounter"), send = timer(service, "timer");

		// A second start command to the same service, as Android delivers when startService is
		// called again.
		service.startCommand(0, 2);
		idle();

		for (Timer old : new Timer[] {wayTime, send})
			assertThrows(IllegalStateException.class, () -> old.schedule(new TimerTask() { public void run() {} }, 1000));
		fix(55.75, 37.5, 0);
		app().sendBroadcast(new Intent("club_create_point_intent"));
		idle();
		// One broadcast gives exactly one point, so the point receiver is registered once and not
		// once per start command.
		assertEquals(1, read(tracks("points.wpt")).split("\n-1,").length - 1);
		service.destroy();
		// Destroying removes every GPS status listener, including any added by the second start.
		assertTrue(shadowOf(locationManager()).getGpsStatusListeners().isEmpty());
	}

	static Timer timer(ServiceController<GPSService> service, String name) throws Exception {
		Field field = GPSService.class.getDeclaredField(name);
		// The timers are private fields, read through reflection.
		field.setAccessible(true);
		return (Timer) field.get(service.get());
	}
}
