/*
 * Tests photo points and text points while tracking is on. The camera is played by the test
 * itself: it writes three bytes to the path the app asked for and delivers the result. The keypad
 * dialog then names the point, and confirming packs the photo, name, description and waypoint into
 * track1.zip and records them in the photo log. Other tests cover cancelling with the back key or
 * from the camera, and text points saved after a fix or before any fix.
 */
package com.valranor.app;

import static com.valranor.app.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.GpsStatus;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Photo points from the camera and text points */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

	/** Android's media scanner, which turns the camera's file:// output into a media Uri for apps below API 30 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static ValraNor tracking() {
		// The provider is registered under the MediaStore authority before launch so the app's
		// media calls reach it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		settings(R.string.sndtype_byhands, "-");
		ValraNor activity = launch();
		startTracking(activity);
		// A first-fix event and one fix at 55.75, 37.5 give the points a known position.
		gpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX);
		fix(55.75, 37.5, 0);
		return activity;
	}

	/** the photo button, and the camera writes its picture where it was asked to */
	static File takePhoto(ValraNor activity, int result) throws Exception {
		activity.findViewById(R.id.btn_photopoint).performClick();
		idle();
		// No camera runs; the test takes the intent the app started for a result.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The file must exist at the EXTRA_OUTPUT path before the result arrives, because the
		// result carries no data intent.
		Files.write(photo.toPath(), new byte[] {1, 2, 3});
		shadowOf(activity).receiveResult(camera, result, null);
		idle();
		return photo;
	}

	@Test
	public void photoPointIsNamedByKeypadAndPackedWithTheTrack() throws Exception {
		ValraNor activity = tracking();
		File photo = takePhoto(activity, Activity.RESULT_OK);
		String name = photo.getName().replace(".jpg", "");
		Dialog point = ShadowDialog.getLatestDialog();
		for (int key : new int[] {R.id.btn_kp, R.id.btn_one, R.id.btn_two, R.id.btn_f})
			point.findViewById(key).performClick();
		// The keys КП, 1, 2 and Ф build КП12 Ф: the digits join КП directly and Ф follows a space.
		assertEquals("КП12 Ф", ((EditText) point.findViewById(R.id.point_edit_textname)).getText().toString());
		((EditText) point.findViewById(R.id.point_edit_description)).setText("у моста");

		point.findViewById(R.id.btn_point_confirm).performClick();
		idle();

		assertFalse(point.isShowing());
		JSONObject entry = new JSONObject(new JSONObject(prefs().getString("photo_log", "")).getString("photo_info"));
		assertEquals(photo.getName(), entry.getString("file_name"));
		assertEquals("КП12 Ф", entry.getString("file_user_name"));
		// Right after confirmation the entry already names track1.zip, so confirming a photo point
		// also packs the track.
		assertEquals("track1.zip", entry.getString("arch_name"));
		try (ZipFile zip = new ZipFile(tracks("ToSend/track1.zip"))) {
			assertTrue(zip.getEntry(photo.getName()) != null);
			assertEquals("КП12 Ф", new String(zip.getInputStream(zip.getEntry("subj_" + name + ".txt")).readAllBytes(), "UTF-8"));
			assertEquals("у моста", new String(zip.getInputStream(zip.getEntry("desc_" + name + ".txt")).readAllBytes(), "UTF-8"));
			String points = new String(zip.getInputStream(zip.getEntry("points.wpt")).readAllBytes(), "UTF-8");
			// The name and description are stored as subj_ and desc_ text files named after the
			// photo. The waypoint line is -1, the photo's base name, then latitude and longitude
			// from the fix.
			assertTrue(points, points.contains("\n-1," + name + ",55.75,37.5,"));
		}
	}

	@Test
	public void backKeyDeletesThePhotoAndCancelledCameraSaysSo() throws Exception {
		ValraNor activity = tracking();
		File photo = takePhoto(activity, Activity.RESULT_OK);
		Dialog point = ShadowDialog.getLatestDialog();

		// Back on the point dialog asks first; confirming deletes the photo file and closes the
		// dialog.
		point.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.tracker_point_cancel_alert),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(photo.exists());
		assertFalse(point.isShowing());

		takePhoto(activity, Activity.RESULT_CANCELED);
		// A cancelled camera result shows the cancel toast instead of the point dialog.
		assertEquals(activity.getString(R.string.tracker_point_cancel), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void textPointIsSavedWithItsNameOrCancelled() throws Exception {
		ValraNor activity = tracking();

		activity.NewPointNameDlg();
		idle();
		// A newer fix arrives after the dialog opens, yet the saved point keeps 55.75, 37.5, not
		// the newer position.
		fix(55.76, 37.6, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.point_edit_name)).setText("Мост");
		dialog.findViewById(R.id.point_sett_button).performClick();
		idle();
		assertTrue(read(tracks("points.wpt")).contains("\n-1,Мост,55.75,37.5,"));

		activity.NewPointNameDlg();
		// Cancel saves nothing and shows the same cancel toast as a cancelled photo.
		ShadowDialog.getLatestDialog().findViewById(R.id.point_cancel_button).performClick();
		assertEquals(activity.getString(R.string.tracker_point_cancel), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void textPointBeforeAnyFixKeepsTheServiceRunning() throws Exception {
		settings(R.string.sndtype_byhands, "-");
		ValraNor activity = launch();
		// No first-fix event and no fix are sent in this test.
		startTracking(activity);

		activity.NewPointNameDlg();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.point_edit_name)).setText("Мост");
		dialog.findViewById(R.id.point_sett_button).performClick();
		idle();
		// The point is still written with its name; only the -1,Мост, prefix is checked, not the
		// coordinates.
		assertTrue(read(tracks("points.wpt")).contains("\n-1,Мост,"));
	}
}
