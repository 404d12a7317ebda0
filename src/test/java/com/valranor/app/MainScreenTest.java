package com.valranor.app;

import static com.valranor.app.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void showsSavedValues() {
		prefs().edit().putBoolean("first_run", false).putString("pref_master_name", "Клуб Север")
				.putString("pref_event_name", "Ралли 2026").putString("pref_member", "Экипаж 7")
				.putInt("allwaytime", 125).putInt("localwaytime", 7)
				.putInt("allwaydistance", 12345).putInt("localwaydistance", 1500).commit();

		ValraNor activity = launch();

		assertEquals("ValraNor - Клуб Север", activity.getTitle().toString());
		assertEquals("Ралли 2026", text(activity, R.id.event_params));
		assertEquals("Экипаж 7", text(activity, R.id.event_member));
		assertEquals("02:05", text(activity, R.id.tbl_time));
		assertEquals("00:07", text(activity, R.id.tbl_time_local));
		assertEquals("12.35", text(activity, R.id.tbl_way));
		assertEquals("1.5", text(activity, R.id.tbl_way_local));
		assertEquals("Старт", ((Button) activity.findViewById(R.id.btn_start)).getText().toString());
	}

	@Test
	public void firstRunWritesDefaults() {
		prefs().edit().putString("pref_member", "old").commit();

		launch();

		assertFalse(prefs().getBoolean("first_run", true));
		assertEquals("", prefs().getString("pref_member", null));
		assertEquals("", prefs().getString("pref_send_type", null));
		assertFalse(prefs().getBoolean("pref_notification_icon", true));
	}
}
