/*
 * Shows the about screen; on creation the activity only inflates the about layout.
 */
package com.valranor.app;

import android.app.Activity;
import android.os.Bundle;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
