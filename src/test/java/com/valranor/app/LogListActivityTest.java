/*
 * Checks the photo log screen from the main menu onward. With two logged photos it must list both
 * with a name and a coloured send status, and build a mail text for sharing. After confirmation it
 * must clear the log and the open list.
 */
package com.valranor.app;

import static com.valranor.app.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The photo log, opened from the main screen's menu */
@RunWith(RobolectricTestRunner.class)
public class LogListActivityTest {

	/**
	 * Builds one log entry as a JSON string. An empty sent date leaves status empty; any other
	 * date sets status to ok.
	 */
	static String photo(String file, String name, String sent) throws Exception {
		return new JSONObject().put("file_name", file).put("file_user_name", name).put("date_create", "")
				.put("arch_name", "track1.zip").put("date_send", sent).put("status", sent.isEmpty() ? "" : "ok").toString();
	}

	@Test
	public void listsPhotosSendsAndClearsTheLog() throws Exception {
		settings(R.string.sndtype_byhands, "-");
		// accumulate with two values makes photo_info an array of two JSON strings, the
		// multi-entry form of the log.
		prefs().edit().putString("pref_event_name", "Ралли 2026").putString("photo_log", new JSONObject()
				.accumulate("photo_info", photo("photo_1.jpg", "КП 1", ""))
				.accumulate("photo_info", photo("photo_2.jpg", "", "18-12-2026 12:00")).toString()).commit();
		ValraNor main = launch();
		shadowOf(main).clickMenuItem(R.id.sendlog);
		// The screen is built from the intent the menu item started, so it gets exactly what the
		// main screen sent.
		LogListActivity log = Robolectric.buildActivity(LogListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();

		ListAdapter list = log.getListView().getAdapter();
		assertEquals(2, list.getCount());
		View first = list.getView(0, null, log.getListView());
		assertEquals("КП 1", ((TextView) first.findViewById(R.id.photo_name)).getText().toString());
		TextView status = first.findViewById(R.id.photo_send_info);
		assertEquals(log.getString(R.string.loglistactivity_not_sended), status.getText().toString());
		// An unsent entry shows the not-sent text in red, rgb 236, 45, 59.
		assertEquals(Color.rgb(236, 45, 59), status.getCurrentTextColor());
		View second = list.getView(1, null, log.getListView());
		// The second photo has an empty user name, so the list falls back to its file name.
		assertEquals("photo_2.jpg", ((TextView) second.findViewById(R.id.photo_name)).getText().toString());
		status = second.findViewById(R.id.photo_send_info);
		assertEquals("18-12-2026 12:00", status.getText().toString());
		// A sent entry shows its send date in green, rgb 63, 227, 59.
		assertEquals(Color.rgb(63, 227, 59), status.getCurrentTextColor());

		shadowOf(log).clickMenuItem(R.id.sendlog);
		Intent chooser = shadowOf(log).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail body holds the event line, the crew line, a blank line, a heading and one line
		// per photo, with CRLF line ends. The crew is expected to be crew1 after the settings call
		// above.
		assertEquals("Соревнование: Ралли 2026\r\nЭкипаж: crew1\r\n\r\nКонтрольные точки:\r\n"
				+ "КП 1 - не отправлено\r\nphoto_2.jpg - 18-12-2026 12:00\r\n", mail.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(log).clickMenuItem(R.id.clearlog);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Clearing stores an empty string rather than removing the key. The adapter already shown
		// empties with it, and the empty view becomes visible.
		assertEquals("", prefs().getString("photo_log", null));
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, log.findViewById(android.R.id.empty).getVisibility());
	}
}
