/*
 * Shared static helpers for the Robolectric tests. They launch the main screen through the
 * manifest's launcher entry, write full event settings and run the GPSService the app asked to
 * start. They also simulate GPS status events and fixes and wait for work on other threads. Tests
 * combine them in order: settings, launch, startTracking or startedService, then gpsEvent and fix.
 * Each of the last two idles the main looper, so its effects are visible at once.
 */
package com.valranor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import clubserver.ClubServer;

/** What the tests share: the launcher start, saved settings, GPS fixes, the club server stand-in */
final class TestSupport {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static File tracks(String name) {
		// An empty name gives the Tracks directory itself.
		return new File(Environment.getExternalStorageDirectory(), "ValraNor/Tracks/" + name);
	}

	static String read(File file) throws IOException {
		// Reads UTF-8, the encoding of the Cyrillic texts the tests compare.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** the launcher intent as Android starts it, resolved through the manifest */
	static ValraNor launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		ResolveInfo info = app().getPackageManager().resolveActivity(main, 0);
		// Fails the test if the manifest does not route the launcher intent to ValraNor.
		assertEquals(ValraNor.class.getName(), info.activityInfo.name);
		// Makes the intent explicit, as Android would after resolving it, before it is handed to
		// buildActivity.
		main.setClassName(app().getPackageName(), info.activityInfo.name);
		return Robolectric.buildActivity(ValraNor.class, main).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** complete event settings as the settings screen stores them, the club of the stand-in's data */
	static void settings(int sendType, String interval) {
		// The login, event password and member match the server's club data. The send type is
		// stored as the display string of the given resource and the interval as text.
		prefs().edit().putBoolean("first_run", false)
				.putString("pref_login", "north").putString("pref_event_passwd", "north2026")
				.putString("pref_member", "crew1").putString("pref_prorezhivanie", "10")
				.putString("pref_access", app().getString(R.string.pvt_all))
				.putString("pref_send_type", app().getString(sendType)).putString("pref_send_interval", interval)
				.putString("pref_date_start", "2026-01-01 00:00:00").putString("pref_date_end", "2099-12-31 23:59:59")
				.commit();
	}

	static LocationManager locationManager() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	static void gpsEnabled(boolean enabled) {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
	}

	/** runs the service that the app asked Android to start */
	static ServiceController<GPSService> startedService() {
		// Robolectric only records startService calls. This takes the oldest request not yet
		// taken, so each start is consumed once, and it checks that the request targets
		// GPSService.
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals(GPSService.class.getName(), intent.getComponent().getClassName());
		ServiceController<GPSService> service = Robolectric.buildService(GPSService.class, intent).create();
		// Flags 0 and start id 1, as for a first start. The idle then runs what onStartCommand
		// posted.
		service.startCommand(0, 1);
		idle();
		return service;
	}

	/** the start button with GPS on, and the service it starts */
	static ServiceController<GPSService> startTracking(ValraNor activity) {
		// The provider is enabled before the click, so the service finds GPS on.
		gpsEnabled(true);
		activity.findViewById(R.id.btn_start).performClick();
		return startedService();
	}

	static void running(boolean running) {
		// Makes ActivityManager list GPSService as the one running service, or list none.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app().getPackageName(), GPSService.class.getName());
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running ? Collections.singletonList(info) : Collections.emptyList());
	}

	static void gpsEvent(int event) {
		// Calls each registered GPS status listener directly, because the shadow location manager
		// only stores them.
		for (GpsStatus.Listener listener : shadowOf(locationManager()).getGpsStatusListeners())
			listener.onGpsStatusChanged(event);
		idle();
	}

	static void fix(double lat, double lon, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed(speed);
		// Wall-clock time plus Robolectric's elapsed realtime make the fix look current.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivers the fix to the GPS provider's listeners; the idle that follows runs their
		// posted work.
		shadowOf(locationManager()).simulateLocation(location);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** waits for what another thread does, running what it posts to the main looper */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about 10 s in all, idling each round so results posted by
		// other threads run.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		// Fails the test if the condition still does not hold once the rounds run out.
		assertTrue(done.getAsBoolean());
	}

	/** the club server stand-in on the address that valranor.server names */
	static ClubServer clubServer(Path store) throws IOException {
		// URI.getPort gives -1 when the URL names no port, so SERVER_URL must carry an explicit
		// one.
		int port = URI.create(Constants.SERVER_URL).getPort();
		// The club data path is relative to the working directory of the test run.
		return new ClubServer(port, Paths.get("stubs/clubserver/clubs.properties"), store);
	}
}
