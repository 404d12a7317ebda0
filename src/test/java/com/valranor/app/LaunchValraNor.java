package com.valranor.app;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches ValraNor under Robolectric as the launcher intent does and prints its
 * main screen. The test command leaves it out; README: mvn -q test -Dtest=LaunchValraNor
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchValraNor {

	@Test
	public void start() {
		ValraNor activity = MainScreenTest.launch();
		System.out.println("title:    " + activity.getTitle());
		System.out.println("event:    " + MainScreenTest.text(activity, R.id.event_params));
		System.out.println("crew:     " + MainScreenTest.text(activity, R.id.event_member));
		System.out.println("time:     " + MainScreenTest.text(activity, R.id.tbl_time)
				+ "   local: " + MainScreenTest.text(activity, R.id.tbl_time_local));
		System.out.println("distance: " + MainScreenTest.text(activity, R.id.tbl_way)
				+ " km   local: " + MainScreenTest.text(activity, R.id.tbl_way_local) + " km");
		System.out.println("button:   " + ((Button) activity.findViewById(R.id.btn_start)).getText());
	}
}
