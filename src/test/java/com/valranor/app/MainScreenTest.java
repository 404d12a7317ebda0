package com.valranor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** the launcher intent as Android starts it, resolved through the manifest */
	static ValraNor launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.valranor.app");
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		assertEquals(ValraNor.class.getName(), info.activityInfo.name);
		return Robolectric.buildActivity(ValraNor.class, main.setClassName("com.valranor.app", info.activityInfo.name))
				.setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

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
