package com.valranor.app;

import static com.valranor.app.TestSupport.*;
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
		ValraNor activity = launch();
		System.out.println("title:    " + activity.getTitle());
		System.out.println("event:    " + text(activity, R.id.event_params));
		System.out.println("crew:     " + text(activity, R.id.event_member));
		System.out.println("time:     " + text(activity, R.id.tbl_time)
				+ "   local: " + text(activity, R.id.tbl_time_local));
		System.out.println("distance: " + text(activity, R.id.tbl_way)
				+ " km   local: " + text(activity, R.id.tbl_way_local) + " km");
		System.out.println("button:   " + ((Button) activity.findViewById(R.id.btn_start)).getText());
	}
}
