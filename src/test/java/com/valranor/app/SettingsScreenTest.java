/*
 * Tests the settings screen: choosing a club and event from lists fetched from a local club
 * server, re-fetching settings, the password gate, the external GPS warning, and a crew name
 * change that the main screen reads back. Club requests run off the main thread, so tests await
 * their results while idling the main looper. Each test gets its own server on the fixed port with
 * an empty temporary store.
 */
package com.valranor.app;

import static com.valranor.app.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.widget.EditText;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import clubserver.ClubServer;

/** The settings screen against the club server stand-in */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	private ClubServer server;

	@Before
	public void startServer() throws Exception {
		server = clubServer(Files.createTempDirectory("club"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Clicks a preference by key and runs what it posts, such as the dialog it opens.
	 */
	static void click(SettingsScreen screen, String key) {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
		idle();
	}

	@Test
	public void choosingAClubStoresItsSettings() throws Exception {
		prefs().edit().putBoolean("first_run", false).commit();
		SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();

		// The club list comes from the server on another thread, so the dialog appears only during
		// await.
		click(screen, "pref_master");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog clubs = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Клуб Север", shadowOf(clubs).getAdapter().getItem(0));
		assertEquals("Клуб Река", shadowOf(clubs).getAdapter().getItem(1));
		shadowOf(clubs).clickOnItem(0);
		// Choosing the first club fetches its settings; a stored pref_login shows they arrived.
		await(() -> !prefs().getString("pref_login", "").isEmpty());

		// These are the values the server returns for the first club: sending by distance every
		// 500, a speed limit of 60 over 100, and the access type matched against the app's own
		// string.
		assertEquals("Клуб Север", prefs().getString("pref_master_name", ""));
		assertEquals("Ралли Север 2026", prefs().getString("pref_event_name", ""));
		assertEquals(screen.getString(R.string.pvt_all), prefs().getString("pref_access", ""));
		assertEquals(screen.getString(R.string.sndtype_length), prefs().getString("pref_send_type", ""));
		assertEquals("500", prefs().getString("pref_send_interval", ""));
		assertEquals("10", prefs().getString("pref_prorezhivanie", ""));
		assertEquals("2099-12-31 23:59:59", prefs().getString("pref_date_end", ""));
		assertTrue(prefs().getBoolean("pref_speed_control", false));
		assertEquals(60, prefs().getInt("pref_speed_value", 0));
		assertEquals(100, prefs().getInt("pref_control_distance_value", 0));
		// Summaries follow the stored values; the settings date summary joins the start and end
		// dates.
		assertEquals("Клуб Север", screen.findPreference("pref_master").getSummary().toString());
		assertEquals("Ралли Север 2026", screen.findPreference("pref_login").getSummary().toString());
		assertEquals("С 2026-01-01 00:00:00 по 2099-12-31 23:59:59",
				screen.findPreference("pref_settings_date").getSummary().toString());

		click(screen, "pref_update_settings");
		await(() -> ShadowToast.shownToastCount() > 0);
		// Asking again returns the same settings, which the screen reports as nothing new.
		assertEquals(screen.getString(R.string.pref_not_new_settings), ShadowToast.getTextOfLatestToast());

		// The club list is kept from the first fetch, so the dialog opens without waiting.
		click(screen, "pref_master");
		AlertDialog stored = ShadowAlertDialog.getLatestAlertDialog();
		// The refresh button in the dialog's custom title closes it and fetches the list again
		// into a new dialog.
		shadowOf(stored).getCustomTitleView().findViewById(R.id.btn_refresh_clubs_list).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != stored);
		assertFalse(stored.isShowing());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The second club's settings request fails with the update_settings_err_002 toast.
		await(() -> screen.getString(R.string.update_settings_err_002).equals(ShadowToast.getTextOfLatestToast()));
		// The failed choice leaves the first club's login in place.
		assertEquals("north", prefs().getString("pref_login", ""));
	}

	@Test
	public void passwordGate() {
		// The key itself comes from a string resource, so the password is written under the same
		// key the screen reads.
		prefs().edit().putString(app().getString(R.string.pref_in_passwd), "1234").commit();
		SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		// With a password stored, the screen opens behind a password dialog.
		Dialog gate = ShadowDialog.getLatestDialog();
		EditText password = gate.findViewById(R.id.edit_password);

		password.setText("9999");
		gate.findViewById(R.id.passwd_sett_button).performClick();
		// A wrong password shows a toast and keeps the gate open.
		assertEquals(screen.getString(R.string.pref_passwd_not_correct), ShadowToast.getTextOfLatestToast());
		assertTrue(gate.isShowing());
		password.setText("1234");
		gate.findViewById(R.id.passwd_sett_button).performClick();
		assertFalse(gate.isShowing());
		assertEquals(screen.getString(R.string.pref_passwd_message),
				screen.findPreference(screen.getString(R.string.pref_in_passwd)).getSummary().toString());

		// A second screen shows the gate again; cancelling it finishes the screen with
		// RESULT_CANCELED.
		screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.passwd_cancel_button).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void externalGpsWarningCancelUnticks() {
		SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		CheckBoxPreference external = (CheckBoxPreference) screen.findPreference("pref_external_gps");

		click(screen, "pref_external_gps");
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.external_gps_alert_message), shadowOf(warning).getMessage().toString());
		// Cancelling the warning unticks the box and stores false. The default is true, so only a
		// stored false passes.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(external.isChecked());
		assertFalse(prefs().getBoolean("pref_external_gps", true));
	}

	@Test
	public void newCrewNameResetsTheMainScreenCounters() {
		settings(R.string.sndtype_byhands, "-");
		// Non-zero totals, 90 for the way time and 5000 for the way distance, make the reset
		// visible.
		prefs().edit().putInt("allwaytime", 90).putInt("allwaydistance", 5000).commit();
		ValraNor main = launch();
		shadowOf(main).clickMenuItem(R.id.properties);
		// The recorded intent is used both to build the settings screen and to hand its result
		// back.
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class, open).setup().get();

		EditTextPreference member = (EditTextPreference) screen.findPreference("pref_member");
		click(screen, "pref_member");
		// Types the new name in the preference's edit dialog and confirms it with the positive
		// button.
		member.getEditText().setText("crew2");
		((AlertDialog) member.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("crew2", member.getSummary().toString());
		// Back needs both key down and key up before the screen finishes with its result.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("member_changed", false));

		// Hands the screen's result to the main screen as Android would.
		shadowOf(main).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("crew2", text(main, R.id.event_member));
		assertEquals("00:00", text(main, R.id.tbl_time));
		assertEquals("0.0", text(main, R.id.tbl_way));
		// The default is -1, so the check holds only if 0 was stored.
		assertEquals(0, prefs().getInt("allwaydistance", -1));
	}
}
