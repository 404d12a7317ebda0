/*
 * Tests uploading packed track archives to a local club server, started on the app's server port
 * before each test; its uploads land under a temporary store as login/member/archive. Each test
 * writes settings through TestSupport and starts a send in one of five ways: by the button, by GPS
 * distance, by archive size, by stopping, or by cancelling it. It then checks what moved from
 * ToSend to Sended/crew1, what reached the store, the photo log and the toast. Tests wait on the
 * count of ended sessions, so a session cannot end during the next test.
 */
package com.valranor.app;

import static com.valranor.app.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import clubserver.ClubServer;

/** Sending the archives to the club server stand-in, by hand and by distance */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

	/**
	 * Temporary directory the server writes received archives into, checked by paths such as
	 * north/crew1/track1.zip.
	 */
	private Path store;
	private ClubServer server;
	/** the send sessions that ended, as delivered on the main looper: a test waits for its own, so that none ends in the next test */
	private final List<Intent> stopped = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		store = Files.createTempDirectory("club");
		server = clubServer(store);
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				stopped.add(intent);
			}
		}, new IntentFilter("club_thread_stopped_intent"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** an archive left from an earlier stop, and a closed track with a photo point to pack */
	static void archiveAndTrackWithPhoto() throws Exception {
		tracks("ToSend").mkdirs();
		// A pre-packed archive with a minimal KML, so a send has two archives: this one and track2
		// packed from the open track.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tracks("ToSend/track1.zip")))) {
			zip.putNextEntry(new ZipEntry("track.kml"));
			zip.write("<Document/>".getBytes());
		}
		Files.write(tracks("track.kml").toPath(), ("<Document><Folder><Placemark><LineString><coordinates>"
				+ "37.5,55.75,0.0\n</coordinates></LineString></Placemark></Folder></Document>").getBytes());
		// One waypoint whose name matches file_user_name of the photo entry below, written as
		// UTF-8 because the name is Cyrillic.
		Files.write(tracks("points.wpt").toPath(), "-1,КП 1,55.75,37.5\n".getBytes("UTF-8"));
		Files.write(tracks("photo_1.jpg").toPath(), new byte[] {1, 2, 3});
		// photo_info is stored as a JSON string nested inside the outer JSON. Its arch_name,
		// date_send and status stay empty until a send fills them.
		prefs().edit().putString("photo_log", new JSONObject().put("photo_info", new JSONObject()
				.put("file_name", "photo_1.jpg").put("file_user_name", "КП 1").put("date_create", "01-08-2026 10:00")
				.put("arch_name", "").put("date_send", "").put("status", "").toString()).toString()).commit();
	}

	private int sessions() {
		return stopped.size();
	}

	static JSONObject photoLogEntry() throws Exception {
		return new JSONObject(new JSONObject(prefs().getString("photo_log", "")).getString("photo_info"));
	}

	@Test
	public void sendByHandUploadsEveryArchive() throws Exception {
		settings(R.string.sndtype_byhands, "-");
		archiveAndTrackWithPhoto();
		ValraNor activity = launch();

		activity.findViewById(R.id.btn_sendtracks).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		await(() -> !progress.isShowing());

		// Both archives end in Sended/crew1: the old track1 and track2, which was packed from the
		// open track.
		assertTrue(tracks("Sended/crew1/track1.zip").exists());
		assertTrue(tracks("Sended/crew1/track2.zip").exists());
		assertEquals(0, tracks("ToSend").list().length);
		assertTrue(Files.exists(store.resolve("north/crew1/track1.zip")));
		// Zip entry names are stored uncompressed, so searching the raw bytes finds the photo file
		// packed into track2.
		assertTrue(new String(Files.readAllBytes(store.resolve("north/crew1/track2.zip")), "UTF-8").contains("photo_1.jpg"));
		assertEquals("track2.zip", photoLogEntry().getString("arch_name"));
		assertEquals("ok", photoLogEntry().getString("status"));
		assertFalse(photoLogEntry().getString("date_send").isEmpty());
		// The toast counts sent archives over all archives, 2 of 2 here.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("2/2"));
		// tracks("") is the Tracks directory itself, so its parent is the ValraNor folder that
		// holds Logs; the log file is named after the member.
		File log = new File(tracks("").getParentFile(), "Logs/crew1.txt");
		assertTrue(read(log).contains("Тип запуска - вручную. Сервис не запущен."));
	}

	@Test
	public void wrongEventPasswordKeepsArchivesAndReportsFailure() throws Exception {
		settings(R.string.sndtype_byhands, "-");
		prefs().edit().putString("pref_event_passwd", "wrong").commit();
		archiveAndTrackWithPhoto();
		ValraNor activity = launch();

		activity.findViewById(R.id.btn_sendtracks).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		await(() -> !progress.isShowing() && sessions() == 1);

		assertEquals(2, tracks("ToSend").list().length);
		assertFalse(Files.exists(store.resolve("north")));
		assertEquals("", photoLogEntry().getString("date_send"));
		// The default is true, so this passes only if the end broadcast carries isSuccessSession
		// set to false.
		assertFalse(stopped.get(0).getBooleanExtra("isSuccessSession", true));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("0/2"));
	}

	@Test
	public void runningServicePacksAndSendsAndRefusesASecondSend() throws Exception {
		settings(R.string.sndtype_byhands, "-");
		ValraNor activity = launch();
		startTracking(activity);
		// ActivityManager now lists GPSService as running, the state a send from the screen sees
		// while tracking.
		running(true);
		gpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX);
		fix(55.75, 37.5, 0);
		View send = activity.findViewById(R.id.btn_sendtracks);

		// With the service running, the send packs the open track as track1.zip and uploads it.
		send.performClick();
		idle();
		await(() -> sessions() == 1);
		assertTrue(tracks("Sended/crew1/track1.zip").exists());
		assertTrue(Files.exists(store.resolve("north/crew1/track1.zip")));

		server.stop();
		// a club server that takes the request and never answers: the next send keeps running
		try (ServerSocket silent = new ServerSocket(URI.create(Constants.SERVER_URL).getPort())) {
			// A new fix gives the open track content to pack for the next send.
			fix(55.75, 37.6, 0);
			send.performClick();
			idle();
			// This click lands while the previous send still waits on the silent socket, so it is
			// refused with a toast.
			send.performClick();
			idle();
			assertEquals(activity.getString(R.string.tracker_toast_snd_already_run), ShadowToast.getTextOfLatestToast());
		}
		// Closing the socket at the end of the try block makes the hanging send fail, which ends
		// the second session.
		await(() -> sessions() == 2);
		// the archives packed after the first send take names after the one it sent
		assertFalse(tracks("ToSend/track1.zip").exists());
		assertTrue(tracks("ToSend/track2.zip").exists());
		server = clubServer(store);
	}

	@Test
	public void sendByDistanceStartsOnceTheMetresAreReached() throws Exception {
		settings(R.string.sndtype_length, "50");
		startTracking(launch());
		gpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX);

		fix(55.75, 37.5, 0);
		// 0.0003 degrees of longitude at latitude 55.75 is about 18.8 m, under the 50 m, so
		// nothing is packed yet.
		fix(55.75, 37.5003, 0);
		assertEquals(0, tracks("ToSend").list().length);
		// 0.0008 degrees from the first fix is about 50.2 m, which reaches the interval and starts
		// a session.
		fix(55.75, 37.5008, 0);
		await(() -> sessions() == 1);
		assertTrue(Files.exists(store.resolve("north/crew1/track1.zip")));
	}

	@Test
	public void backKeyCancelsTheSend() throws Exception {
		settings(R.string.sndtype_byhands, "-");
		archiveAndTrackWithPhoto();
		// With the server stopped, the socket below takes its port and never answers, so the
		// upload hangs until Back cancels it.
		server.stop();
		try (ServerSocket silent = new ServerSocket(URI.create(Constants.SERVER_URL).getPort())) {
			launch().findViewById(R.id.btn_sendtracks).performClick();
			Dialog progress = ShadowDialog.getLatestDialog();
			progress.onBackPressed();
			assertFalse(progress.isShowing());
			// The wait stays inside the try block, so the session must end from the cancel and not
			// from the socket closing.
			await(() -> sessions() == 1);
		}
		assertEquals(2, tracks("ToSend").list().length);
		server = clubServer(store);
	}

	@Test
	public void stopWithDistanceSendingSendsFromTheScreen() throws Exception {
		// 100000 m is far beyond this single fix, so only the stop can start the send.
		settings(R.string.sndtype_length, "100000");
		ValraNor activity = launch();
		ServiceController<GPSService> service = startTracking(activity);
		gpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX);
		fix(55.75, 37.5, 0);

		activity.findViewById(R.id.btn_start).performClick();
		service.destroy();
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ValraNor.Progress);
		await(() -> sessions() == 1);
		assertTrue(Files.exists(store.resolve("north/crew1/track1.zip")));
	}

	@Test
	public void sendByFileSizeStartsOnceTheArchivesReachTheKilobytes() throws Exception {
		settings(R.string.sndtype_filesize, "1");
		startTracking(launch());
		gpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX);
		// ToSend already exists because starting tracking creates it. 1024 bytes make exactly 1
		// KB.
		Files.write(tracks("ToSend/track1.zip").toPath(), new byte[1024]);

		for (int i = 0; i < 50; i++)
			fix(55.75, 37.5 + i / 512.0, 0);
		assertFalse(Files.exists(store.resolve("north")));
		// No upload happened during the fifty fixes; this fix is the one after which a session
		// starts.
		fix(55.75, 37.75, 0);
		await(() -> sessions() == 1);
		assertTrue(Files.exists(store.resolve("north/crew1/track1.zip")));
	}
}
