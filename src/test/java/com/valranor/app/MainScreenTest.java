/*
 * Robolectric tests of the main activity. Values saved in preferences must appear on screen, and a
 * first launch must reset settings. The crew name, new group and exit dialogs and the quit, back
 * and about actions must change preferences, buttons, services and screens as expected.
 */
package com.valranor.app;

import static com.valranor.app.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
/** The main screen, its dialogs and its menu */
public class MainScreenTest {

	@Test
	public void showsSavedValues() {
		// first_run is set to false so that launching skips the reset checked in the next test and
		// the saved values reach the screen.
		prefs().edit().putBoolean("first_run", false).putString("pref_master_name", "Клуб Север")
				.putString("pref_event_name", "Ралли 2026").putString("pref_member", "Экипаж 7")
				.putInt("allwaytime", 125).putInt("localwaytime", 7)
				.putInt("allwaydistance", 12345).putInt("localwaydistance", 1500).commit();

		ValraNor activity = launch();

		assertEquals("ValraNor - Клуб Север", activity.getTitle().toString());
		assertEquals("Ралли 2026", text(activity, R.id.event_params));
		assertEquals("Экипаж 7", text(activity, R.id.event_member));
		// Times come out as two padded fields split by 60: 125 gives 02:05 (2·60 + 5), and 7 gives
		// 00:07.
		assertEquals("02:05", text(activity, R.id.tbl_time));
		assertEquals("00:07", text(activity, R.id.tbl_time_local));
		// Distances come out in thousands with rounding. 12345 shows as 12.35, and 1500 shows as
		// 1.5 with no trailing zero.
		assertEquals("12.35", text(activity, R.id.tbl_way));
		assertEquals("1.5", text(activity, R.id.tbl_way_local));
		assertEquals("Старт", ((Button) activity.findViewById(R.id.btn_start)).getText().toString());
	}

	@Test
	public void firstRunWritesDefaults() {
		// A member saved before the first launch must come back empty, proving the defaults
		// overwrite older values.
		prefs().edit().putString("pref_member", "old").commit();

		launch();

		assertFalse(prefs().getBoolean("first_run", true));
		assertEquals("", prefs().getString("pref_member", null));
		assertEquals("", prefs().getString("pref_send_type", null));
		assertFalse(prefs().getBoolean("pref_notification_icon", true));
	}

	@Test
	public void crewNameDialog() {
		settings(R.string.sndtype_byhands, "-");
		prefs().edit().putInt("allwaydistance", 5000).putInt("allwaytime", 90)
				.putInt("localwaydistance", 3210).putInt("localwaytime", 45).commit();
		ValraNor activity = launch();

		// The dialog is expected to open holding the current crew name, crew1.
		activity.NewGroupNameDlg();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.group_edit_name);
		assertEquals("crew1", name.getText().toString());
		dialog.findViewById(R.id.name_clear_button).performClick();
		assertEquals("", name.getText().toString());
		dialog.findViewById(R.id.name_sett_button).performClick();
		// An empty name is refused with a toast and the dialog stays open.
		assertEquals(activity.getString(R.string.tracker_empty_group_err), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.name_autoname_button).performClick();
		// The auto-name button fills in eight digits, an underscore and six digits.
		assertTrue(name.getText().toString().matches("\\d{8}_\\d{6}"));
		name.setText("Экипаж 9");
		dialog.findViewById(R.id.name_sett_button).performClick();

		assertFalse(dialog.isShowing());
		assertEquals("Экипаж 9", prefs().getString("pref_member", ""));
		// Accepting a new crew name resets the stored totals to zero and the four screen fields to
		// 00:00 and 0.0, even though all four totals were non-zero before.
		assertEquals(0, prefs().getInt("allwaydistance", -1));
		assertEquals("Экипаж 9", text(activity, R.id.event_member));
		assertEquals("00:00", text(activity, R.id.tbl_time));
		assertEquals("0.0", text(activity, R.id.tbl_way));
		assertEquals("00:00", text(activity, R.id.tbl_time_local));
		assertEquals("0.0", text(activity, R.id.tbl_way_local));
	}

	@Test
	public void startInNewGroupAndReallyExit() {
		settings(R.string.sndtype_byhands, "-");
		ValraNor activity = launch();

		activity.showDialog(Constants.DIALOG_START_NEW_GROUP);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.tracker_start_new_group), shadowOf(alert).getMessage().toString());
		// Confirming the new group gives the crew an auto-name of the same pattern, turns the
		// button to Стоп and starts GPSService.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs().getString("pref_member", "").matches("\\d{8}_\\d{6}"));
		assertEquals(prefs().getString("pref_member", ""), text(activity, R.id.event_member));
		assertEquals("Стоп", ((Button) activity.findViewById(R.id.btn_start)).getText().toString());
		assertEquals(GPSService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		activity.showDialog(Constants.DIALOG_REALLY_EXIT_ID);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void quitStopsServiceForGoodAndBackKeyCloses() {
		settings(R.string.sndtype_byhands, "-");
		ValraNor activity = launch();
		activity.findViewById(R.id.btn_start).performClick();
		running(true);

		shadowOf(activity).clickMenuItem(R.id.quit);

		// Quit sets not_restart, the flag that keeps the watchdog in ReceiversTest from scheduling
		// anything. It then stops GPSService and finishes the screen.
		assertTrue(prefs().getBoolean("not_restart", false));
		assertEquals(GPSService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		activity = launch();
		// A fresh launch shows that the back key alone also finishes the screen.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutMenuOpensAboutScreen() {
		ValraNor activity = launch();
		shadowOf(activity).clickMenuItem(R.id.about_menu);
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		View root = screen.findViewById(android.R.id.content);
		// The about screen, built from the started intent, must show the about text somewhere in
		// its content view.
		assertTrue(shadowOf(root).innerText().contains(screen.getString(R.string.about_text)));
	}
}
