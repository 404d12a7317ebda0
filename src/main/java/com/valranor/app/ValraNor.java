/*
 * Main tracking screen: it starts and stops GPSService, shows total and session time and distance,
 * and lets the user add text points and photo points and send tracks. The activity and the service
 * talk through broadcasts in both directions. The activity sends actions such as
 * club_activity_started_intent, club_send_intent and club_point_with_text_intent, and
 * fromServiceReceiver handles the club_* actions it receives. That receiver is registered in
 * onResume and unregistered in onPause, on the back key and in Quit. Counters, names and the photo
 * log are shared with the service through the default SharedPreferences. A photo point runs from
 * startCameraActivity to onActivityResult to onPhotoTaken, which writes sidecar files and a JSON
 * log entry before broadcasting the point.
 */
package com.valranor.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ValraNor extends Activity {

	/**
	 * Holds the enable flag last received for point items; UpdateActivityEnabled sets it together
	 * with btnPhotoPoint, and it is cleared whenever tracking is stopped.
	 */
	private boolean				enpointitems;	
		
	private Button				btnStart;
	private ImageButton			btnSendTracks;
	private ImageButton			btnPhotoPoint;
	
	private TextView 			tview_allwaytime;
	private TextView 			tview_localwaytime;
	private TextView 			tview_allwaydistance;
	private TextView 			tview_localwaydistance;
	private TextView 			tview_event;
	private TextView 			tview_member;
	
	private HTTPThreadImpl		httpThread;
	/**
	 * True while tracking is treated as running. It decides whether a tap on btnStart stops or
	 * starts tracking, and onCreate sets it from whether GPSService is currently running.
	 */
	private boolean				isStartPress;
	/**
	 * Records the argument of the most recent StartPropertiesActivity call.
	 */
	private boolean				isCloseActivityAfterFinish;
	
	/**
	 * Static, but rebuilt in every onCreate with the seven actions fromServiceReceiver handles;
	 * onResume registers the receiver with it, so onCreate must have run first.
	 */
	private static IntentFilter	fromservicefilter = null;
	/**
	 * File helper rooted at ValraNor/Tracks/ on external storage; it writes logs, zips tracks,
	 * creates point sidecar files and formats the current date and time.
	 */
	private FileManagerImpl		filemrg;	
	private SharedPreferences	settings;
	private SharedPreferences.Editor settings_editor;
	
	/**
	 * Progress dialog for a manual send. It is dismissed when club_thread_stop_intent arrives, or
	 * by the back key, which also stops httpThread.
	 */
	private Progress			dialog;
	
	/**
	 * Name field of the photo-point dialog. It is a field rather than a local because
	 * num_keyboard_listener and SetEditContent append to it, so onPhotoTaken must assign it before
	 * any keypad button is used.
	 */
	private EditText pnt_name;

	/**
	 * JPEG of the photo point being edited; it is deleted if the user abandons the point dialog
	 * with back and then confirms.
	 */
	private File photo_file;
		
	private static final String Tag = "ValraNor_main";
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) 	
	{
        // Order matters here: preferences are read before the layout for the title, views are
        // looked up before ChangeParams and the SetButton methods touch them, and the filter is
        // built before onResume registers the receiver.
        super.onCreate(savedInstanceState);
        
        settings 	= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        setTitle(getText(R.string.app_name)+" - "+settings.getString("pref_master_name", ""));
        setContentView(R.layout.activity_live_gpsclub_tracker);

        Log.i(Tag, "activity onCreate");
        
        // Editor for the same default preferences file that settings reads, so values committed
        // here are seen by later settings.get calls.
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                
        File sdCard 		 = Environment.getExternalStorageDirectory();
        String absulutPath   = sdCard.getAbsolutePath()+"/ValraNor/Tracks/";
		filemrg				 = new FileManagerImpl(this, absulutPath);
		
		tview_allwaytime 	 = (TextView)findViewById(R.id.tbl_time);
		tview_localwaytime   = (TextView)findViewById(R.id.tbl_time_local);
		tview_allwaydistance = (TextView)findViewById(R.id.tbl_way);
		tview_localwaydistance = (TextView)findViewById(R.id.tbl_way_local);
		
		tview_event = (TextView)findViewById(R.id.event_params);
		tview_event.setText(settings.getString("pref_event_name", ""));
		tview_member = (TextView)findViewById(R.id.event_member);
		tview_member.setText(settings.getString("pref_member", ""));
						
		SetButtonStart();
		SetButtonSendTracks();
		SetButtonPhotoPoint();
		
		// Applies the text sizes and start-button margins for the screen size and current
		// orientation; onConfigurationChanged repeats this on rotation.
		int orientation = getResources().getConfiguration().orientation;
		ChangeParams(orientation);
		
		enpointitems = false;
		
		// The missing first_run flag reads as true, so on the first launch every listed key gets
		// an empty or false value and the flag is cleared. commit writes synchronously, so the
		// values are stored before the service check below.
		if(settings.getBoolean("first_run", true))
	        {
	        	settings_editor.putBoolean("pref_external_gps", false);
	        	settings_editor.putBoolean("pref_notification_icon", false);
	        	settings_editor.putBoolean("pref_auto", false);
	    		settings_editor.putString("pref_master", "");
	    		settings_editor.putString("pref_member", "");
	    		settings_editor.putString("pref_login", "");
	    		settings_editor.putString("pref_event_name", "");
	    		settings_editor.putString("pref_event_passwd", "");
	        	settings_editor.putString("pref_access", "");
	        	settings_editor.putString("pref_send_type", "");
	        	settings_editor.putString("pref_send_interval", "");
	        	settings_editor.putString("pref_prorezhivanie", "");
	        	settings_editor.putString("pref_date_start", "");
	        	settings_editor.putString("pref_date_end", "");
	        	
	        	settings_editor.putBoolean("first_run", false);
	        	settings_editor.commit();
	        }
		
        fromservicefilter = new IntentFilter("club_update_activity_intent");
        fromservicefilter.addAction("club_thread_exist_intent");
        fromservicefilter.addAction("club_thread_start_intent");
        fromservicefilter.addAction("club_thread_stop_intent");
        fromservicefilter.addAction("club_no_gps_intent");
        fromservicefilter.addAction("club_start_properties_intent");
        fromservicefilter.addAction("club_invalid_date_intent");
		
		// If GPSService is already running, the activity restores the started state and tells the
		// service a UI is attached. Otherwise it only shows the last stored counters.
		if(ServiceManagerImpl.isServiceRunning(this, "com.valranor.app", "com.valranor.app.GPSService"))
		{
			Log.i(Tag, "Activity OnCreate. Service runnig");
			isStartPress = true;
			Intent intent = new Intent("club_activity_started_intent");
			sendBroadcast(intent);
			Log.v(Tag, "send ACTIVITY_STARTED_INTENT");
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		}
		else
		{
			Log.i(Tag, "Activity OnCreate. Service stopped");
			isStartPress = false;
			
			// Stored times are split into hours and minutes by 60, e.g. 135 shows as 02:15.
			UpdateTimeView(settings.getInt("allwaytime", 0));
			UpdateLocalTimeView(settings.getInt("localwaytime", 0));
			UpdateDistanceView();
			UpdateLocalDistanceView();
		}
		
		// A launch intent may carry an "event" extra naming why the activity was opened. With no
		// extras, or no such key, getString or equals throws NullPointerException, which is
		// swallowed so a plain launch continues.
		try{
			String event = getIntent().getExtras().getString("event");
			
			if(event.equals("club_no_gps_intent"))
			{
				checkGps();
			}
			else
				if(event.equals("club_start_properties_intent"))
					StartPropertiesActivity(true);
		}
		catch(NullPointerException npe)
		{}
	}
	
	/**
	 * Starts GPSService by explicit component and passes isActivityStarted. Calling startService
	 * on a running service delivers another start command; it does not create a second instance.
	 */
	void StartServiceFromActivity(boolean isStarted)
	{
		ComponentName comp = new ComponentName(this.getPackageName(), GPSService.class.getName());
		Intent serviceIntent = new Intent();
		serviceIntent.putExtra("isActivityStarted", isStarted);
		serviceIntent.setComponent(comp);		
        startService(serviceIntent);
        
        Log.v(Tag, "start service from activity");
	}
	
	
	/**
	 * The button starts red; each tap toggles state based on isStartPress and not on the label.
	 */
	private void SetButtonStart()
	{
		btnStart = (Button)findViewById(R.id.btn_start);
		btnStart.setBackgroundDrawable(getResources().getDrawable(R.drawable.startbtnred));
		btnStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(isStartPress)
				{
					SetButtonStartStopped();
				}
				else
				{
					SetButtonStartStarted();
				}
			}
		});
	}
	
	/**
	 * With no service running, the activity packs and sends the tracks itself through
	 * StartSendThread. Otherwise it asks the running service to send by broadcasting
	 * club_send_intent.
	 */
	private void SetButtonSendTracks()
	{
		btnSendTracks = (ImageButton)findViewById(R.id.btn_sendtracks);
		btnSendTracks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(!ServiceManagerImpl.isServiceRunning(ValraNor.this, "com.valranor.app", "com.valranor.app.GPSService"))
				{
					StartSendThread();
				}
				else
				{
					Intent sndIntent = new Intent();
					sndIntent.setAction("club_send_intent");
					sendBroadcast(sndIntent);
				}
			}
		});
	}
	
	/**
	 * Switches to the running state: yellow button, keep-screen-on, total time reloaded from
	 * preferences and session time shown as 00:00. not_restart is committed as false before the
	 * service is started. The service is started only when it is not already running, so a
	 * repeated tap does not send a second start command.
	 */
	private void SetButtonStartStarted()
	{
		btnStart.setText("Стоп");
		btnStart.setBackgroundDrawable(getResources().getDrawable(R.drawable.startbtnyellow));
		isStartPress = true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ClearAllLogs();
		UpdateTimeView(settings.getInt("allwaytime", 0));
		UpdateLocalTimeView(0);
		UpdateDistanceView();
		UpdateLocalDistanceView();
		
		settings_editor.putBoolean("not_restart", false);
		settings_editor.commit(); 
		
		if(!ServiceManagerImpl.isServiceRunning(this, "com.valranor.app", "com.valranor.app.GPSService"))
		{
			StartServiceFromActivity(true);
		}
	}
	
	/**
	 * Commits not_restart as true before stopping the service, disables the photo button, stops
	 * GPSService and cancels the checker alarm. Many paths call it (no GPS, missing settings,
	 * invalid date, new group, quit); stopService on a service that is not running has no effect.
	 */
	private void SetButtonStartStopped()
	{
		settings_editor.putBoolean("not_restart", true);
		settings_editor.commit(); 
		
		btnStart.setText("Старт");
		btnStart.setBackgroundResource(R.drawable.startbtnred);
		btnPhotoPoint.setEnabled(false);
		isStartPress = false;
		enpointitems = false;
		
		Intent serviceIntent = new Intent(this, GPSService.class);
		stopService(serviceIntent);
		StartStopAlarm(true);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	}
	
	/**
	 * The photo button stays disabled until a club_update_activity_intent with isenable and enable
	 * true arrives.
	 */
	private void SetButtonPhotoPoint()
	{
		btnPhotoPoint = (ImageButton)findViewById(R.id.btn_photopoint);
		btnPhotoPoint.setEnabled(false);
		btnPhotoPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreatePhotoPoint();
			}
		});
	}
	
	/**
	 * Forces the stopped state, then shows a non-cancelable dialog that either opens the system
	 * location settings or just closes. Returning from settings does not restart tracking; the
	 * user presses start again.
	 */
	public void checkGps()
	{
		SetButtonStartStopped();
		
		final Dialog dialog = new Dialog(ValraNor.this);
		dialog.setContentView(R.layout.gpsdlg);
        dialog.setTitle("GPS");
 
		dialog.setCancelable(false);
		dialog.show();  
 
		Button gpsSettings = (Button) dialog.findViewById(R.id.gps_sett_button);
		gpsSettings.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
				startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Constants.GPSSETTINGS_BACK_CODE);
			}
		});
		
		Button gpsCancel = (Button)dialog.findViewById(R.id.gps_cancel_button);
		gpsCancel.setOnClickListener(new android.view.View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();							
			}
		});
	}
	
	/**
	 * Builds a broadcast PendingIntent for Receiver_ServiceChecker with request code 0, cancels
	 * any alarm registered with an equal intent, and, only when isStop is false, schedules one
	 * RTC_WAKEUP alarm.
	 */
	private void StartStopAlarm(boolean isStop)
	{
		AlarmManager check_state = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent_check 	 = new Intent(getApplicationContext(), Receiver_ServiceChecker.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent_check,
		PendingIntent.FLAG_CANCEL_CURRENT);
		
		// Delay in seconds: the alarm fires 60 seconds after the current time.
		int alarm_time = 60;
		Log.i(Tag, "alarm_time = " + String.valueOf(alarm_time));
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(System.currentTimeMillis());
		time.add(Calendar.SECOND, alarm_time);
		
		check_state.cancel(pendingIntent);
		
		if(!isStop)
		{
			Log.i(Tag, "Set alarm");
			check_state.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
		}						
	} 
	/**
	 * Manual send, used when the service is not running or when club_thread_start_intent arrives.
	 * It shows a progress dialog that the back key can cancel, logs the launch type, zips the
	 * tracks and starts HTTPThreadImpl with 2 as its last argument.
	 */
	private void StartSendThread()
	{
		dialog = new Progress(this);
        dialog.setCancelable(true);
        dialog.setMessage("Отправка... Нажмите 'back key' для отмены");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show(); 
        
        try
        {
	        FileOutputStream logStream = filemrg.CreateLogStream();
	        
	        filemrg.WriteToLog(logStream, "Тип запуска - вручную. Сервис не запущен.\r\n");
	        filemrg.CloseLogFile(logStream);
        }
        catch (NullPointerException e) {}
        
		File sdCard 					   = Environment.getExternalStorageDirectory();
        String absulutPath                 = sdCard.getAbsolutePath()+"/ValraNor/Tracks/";
        // Packing runs on the UI thread and finishes before the HTTP thread starts.
        filemrg.PackInZip();
		Resources res					   = getBaseContext().getResources();	
		httpThread = new HTTPThreadImpl(settings, res, absulutPath, filemrg, getApplicationContext(), 2);
		httpThread.start();
	}
	
	/**
	 * Shows a dialog prefilled with the current pref_member. Clear empties the field, autoname
	 * fills in a generated date_time name, and set applies the name through UpdateNewGroupParams,
	 * which resets all counters. An empty name shows a toast and leaves the dialog open.
	 */
	public void NewGroupNameDlg()
	{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.groupnamedlg);
        dialog.setTitle(getString(R.string.tracker_newgrname_dlg));
 
		dialog.setCancelable(false);
		dialog.show();
		
		EditText edit = (EditText)dialog.findViewById(R.id.group_edit_name);
		edit.setText(settings.getString("pref_member", ""));
 
		Button clearname = (Button)dialog.findViewById(R.id.name_clear_button);
		clearname.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				EditText edit = (EditText)dialog.findViewById(R.id.group_edit_name);
				edit.setText("");
			}
		});
		
		Button autoname = (Button)dialog.findViewById(R.id.name_autoname_button);
		autoname.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				EditText edit = (EditText)dialog.findViewById(R.id.group_edit_name);
				edit.setText(GenerateGroupName(ValraNor.this));
			}
		});
				
		Button setbtn = (Button)dialog.findViewById(R.id.name_sett_button);
		setbtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				EditText edit = (EditText)dialog.findViewById(R.id.group_edit_name);
				String newname = edit.getText().toString();
				
				if(!newname.equals(""))
				{
					UpdateNewGroupParams(newname);
					
					dialog.dismiss();
				}
				else
				{
					Toast.makeText(ValraNor.this, ValraNor.this.getString(R.string.tracker_empty_group_err), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		Button cancel = (Button)dialog.findViewById(R.id.name_cancel_button);
		cancel.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * The coordinate-save broadcast goes out before the dialog opens. Confirming later broadcasts
	 * club_point_with_text_intent with the typed name, which may be empty, and IsPhotoFile false.
	 * Cancel only shows a toast.
	 */
	public void NewPointNameDlg()
	{
		Intent textpointIntent = new Intent();
    	textpointIntent.setAction("club_save_pntcoord_intent");
    	sendBroadcast(textpointIntent);
    	
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.pointdlg);
        dialog.setTitle("Редактирование точки");
 
		dialog.setCancelable(false);
		dialog.show();  
 
		Button gpsSettings = (Button) dialog.findViewById(R.id.point_sett_button);
		gpsSettings.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
                EditText editname = (EditText)dialog.findViewById(R.id.point_edit_name);
				dialog.dismiss();
				Intent textpointIntent = new Intent();
		    	textpointIntent.setAction("club_point_with_text_intent");
		    	textpointIntent.putExtra("NewPointName", editname.getText().toString());
		    	textpointIntent.putExtra("IsPhotoFile", false);
		    	sendBroadcast(textpointIntent);
			}
		});
		
		Button gpsCancel = (Button)dialog.findViewById(R.id.point_cancel_button);
		gpsCancel.setOnClickListener(new android.view.View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
				Toast.makeText(ValraNor.this, ValraNor.this.getText(R.string.tracker_point_cancel).toString(), Toast.LENGTH_LONG).show();							
			}
		});
	}
	
	private void ClearAllLogs()
	{
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) 
	{	
		super.onRestoreInstanceState(state);
	}
	
	
	/**
	 * Registers the receiver on every resume; a RuntimeException is logged and ignored. If the
	 * service is running, the activity announces itself again and restores the stop label.
	 */
	@Override
	public void onResume()
	{			
		try
		{
			Log.v(Tag, "register receiver");
			registerReceiver(fromServiceReceiver, fromservicefilter);
		}
		catch (RuntimeException e) {
			Log.v(Tag, "register receiver exception");
		}
		
		if(ServiceManagerImpl.isServiceRunning(this, "com.valranor.app", "com.valranor.app.GPSService"))
		{
			Intent intent = new Intent("club_activity_started_intent");
			sendBroadcast(intent);
			
			Log.v(Tag, "send ACTIVITY_STARTED_INTENT");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			btnStart.setText("Стоп");
		}		
		
		super.onResume();
	}
	
	/**
	 * Mirror of onResume: tells a running service the UI is leaving, drops keep-screen-on and
	 * unregisters the receiver. The catch absorbs the exception thrown when the receiver was
	 * already unregistered, e.g. by the back key.
	 */
	@Override 
	public void onPause() 
    { 
    	Log.v(Tag, "onPause");
    	
    	if(ServiceManagerImpl.isServiceRunning(this, "com.valranor.app", "com.valranor.app.GPSService"))
		{
			Intent intent = new Intent("club_activity_stoped_intent");
			sendBroadcast(intent);
		
			Log.v("ValraNor", "send ACTIVITY_STOPED_INTENT");
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		try  		
		{ 
			unregisterReceiver(fromServiceReceiver); 
			Log.v(Tag, "unregister receiver");
    	} 
		catch (RuntimeException e) 
		{
			Log.v(Tag, "unregister receiver exception");
		}
		
		super.onPause(); 
    } 
	 
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu, menu);
    	
    	return true;
    }
    
    /**
     * Managed dialogs keyed by Constants ids. The exit confirmation calls Quit. The new-group
     * confirmation stops tracking and then starts it again under a generated group name. Any other
     * id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    
	    switch(id) {
	    
	    case Constants.DIALOG_REALLY_EXIT_ID:
	        dialog = new AlertDialog.Builder(this)
	        	
	        	.setMessage("Вы действительно хотите выйти?")
	        	
	            .setCancelable(false)
	            
	            .setPositiveButton("Да", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                     Quit();
	                }
	            })
	            .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                     dialog.cancel();
	                }
	            })	            
	            .create();
	        break;
	    
	    case Constants.DIALOG_START_NEW_GROUP:
	    	dialog = new AlertDialog.Builder(this)
	    	
	    	.setMessage(getString(R.string.tracker_start_new_group))
	    	.setCancelable(false)
	    	
	    	.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
	    	{
                public void onClick(DialogInterface dialog, int id) {
                	SetButtonStartStopped();
                	StartInNewGroup();
                }
            })
            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                     dialog.cancel();
                }
            })	            
            .create();
	    	break;
	    
	    default:
	        dialog = null;
	    }
	    
	    return dialog;
	}
	
	/**
	 * Back: tells a running service the UI is leaving, unregisters the receiver and finishes
	 * without stopping the service, so tracking goes on. exitcode stays -1, so the key event then
	 * falls through to super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		Log.v(Tag, "onKeyDown");
		int exitcode = -1;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			Log.v(Tag, "KEYCODE_BACK");
			if(ServiceManagerImpl.isServiceRunning(this, "com.valranor.app", "com.valranor.app.GPSService"))
			{
				Intent intent = new Intent("club_activity_stoped_intent");
				sendBroadcast(intent);
				
				Log.v(Tag, "send ACTIVITY_STOPED_INTENT");
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			
			try  		
			{
				unregisterReceiver(fromServiceReceiver); 
				Log.v(Tag, "unregister receiver");
			} 
			catch (RuntimeException e) 
			{
				Log.v(Tag, "unregister receiver exception");
			}
			
			finish();
		}
		
		if (exitcode == 0)
			return true;
		
		Log.v(Tag, "return super.onKeyDown(keyCode, event)");
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Chooses text sizes and start-button margins by screen size bucket (normal, small, large,
     * xlarge); other buckets keep the layout values. An orientation other than landscape or
     * portrait keeps the existing margins. Only the xlarge branch also enlarges the time, distance
     * and speed values and their titles.
     */
    private void ChangeParams(int orientation)
	{
    	if((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) 
		{
    		tview_member.setTextSize(35);
			tview_event.setTextSize(17);
			
			btnStart.setTextSize(18);
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)btnStart.getLayoutParams();
			if(orientation == Configuration.ORIENTATION_LANDSCAPE)
				params.setMargins(0, 5, 20, 5);
    		else if(orientation == Configuration.ORIENTATION_PORTRAIT)
    			params.setMargins(0, 20, 20, 20);
			
    		btnStart.setLayoutParams(params);
		}
    	else if((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) 
    	{
    		tview_member.setTextSize(25);
			tview_event.setTextSize(15);
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)btnStart.getLayoutParams();
			if(orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				params.setMargins(0, 2, 20, 2);
				btnStart.setTextSize(13);
			}
    		else if(orientation == Configuration.ORIENTATION_PORTRAIT)
    		{
    			params.setMargins(0, 5, 20, 5);
    			btnStart.setTextSize(15);
    		}    			
    	}
    	else if((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) 
		{
    		tview_member.setTextSize(40);
			tview_event.setTextSize(25);
			
			btnStart.setTextSize(25);
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)btnStart.getLayoutParams();
			if(orientation == Configuration.ORIENTATION_LANDSCAPE)
				params.setMargins(0, 15, 20, 15);
    		else if(orientation == Configuration.ORIENTATION_PORTRAIT)
    			params.setMargins(0, 25, 20, 25);
			
    		btnStart.setLayoutParams(params);
		}
    	else if((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) 
		{
    		tview_member.setTextSize(50);
			tview_event.setTextSize(30);
			
			tview_allwaytime.setTextSize(40);
			tview_allwaydistance.setTextSize(40);
			tview_localwaytime.setTextSize(30);
			tview_localwaydistance.setTextSize(30);
			TextView tview_spd = (TextView)findViewById(R.id.tbl_speed);
			tview_spd.setTextSize(40);
			
			TextView tview = (TextView)findViewById(R.id.texview_speed_title);
			tview.setTextSize(20);
			tview = (TextView)findViewById(R.id.texview_length_title);
			tview.setTextSize(20);
			tview = (TextView)findViewById(R.id.texview_time_title);
			tview.setTextSize(20);
			
			btnStart.setTextSize(30);
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)btnStart.getLayoutParams();
			if(orientation == Configuration.ORIENTATION_LANDSCAPE)
				params.setMargins(0, 15, 20, 15);
    		else if(orientation == Configuration.ORIENTATION_PORTRAIT)
    			params.setMargins(0, 35, 20, 35);
			
    		btnStart.setLayoutParams(params);
		}
	}
    
    /**
     * Reapplies sizes for the new orientation on the existing views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
    	super.onConfigurationChanged(newConfig);
    	ChangeParams(newConfig.orientation);
	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
    	super.onPrepareOptionsMenu(menu);
    	
    	return true;
	}
    
    /**
     * Menu dispatch: log list, settings (returning without closing), about, and quit. Unknown
     * items go to the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		boolean value;
		switch (id) {
		case R.id.sendlog:
			StartLog();
			value = true;
			break;
		case R.id.properties:
			StartPropertiesActivity(false);
			value = true;
			break;
		case R.id.about_menu:
			OpenAboutActivity();
			value = true;
			break;
		case R.id.quit:
			Quit();
			value = true;
			break;
		default:
			value = super.onOptionsItemSelected(item);
		}
		
		return value;
	}
    
    /**
     * Dispatches on the action string. In club_update_activity_intent every part is optional:
     * color is a drawable id (-1 means none), id and text set a TextView's text, toast shows the
     * text, isenable gates the enable flag, a positive distance triggers a reload of both
     * distances, and time values of 0 or more update the clocks. For example, id set to a TextView
     * id and text "5.0" writes "5.0" into that view.
     */
    BroadcastReceiver fromServiceReceiver = new BroadcastReceiver()  
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{			
			if(intent.getAction().equals("club_update_activity_intent"))
			{
				Log.v(Tag, "UPDATE_ACTIVITY_INTENT");
				
				int newcolor = intent.getIntExtra("color",-1);
				if(newcolor != -1)
					UpdateActivityColor(newcolor);
				
				boolean is_toast = intent.getBooleanExtra("toast", false);
				
				int id = intent.getIntExtra("id", -1);
				String text = intent.getStringExtra("text");
				if(id != -1)
					UpdateActivityText(id, text);
				
				if(is_toast)
				    Toast.makeText(ValraNor.this, text, Toast.LENGTH_LONG).show();
				
				if(intent.getIntExtra("isenable",-1) != -1)
				{
					boolean enable = intent.getBooleanExtra("enable", false);
					UpdateActivityEnabled(enable);
				}
				
				// distance only triggers the refresh. The shown values are read from preferences,
				// so they must already be committed when the broadcast arrives.
				int distance = intent.getIntExtra("distance", 0);
				if (distance > 0)
				{
					UpdateDistanceView();
					UpdateLocalDistanceView();
				}
									
				int alltime = intent.getIntExtra("allwaytimeval", -1);
				if(alltime >= 0)
					UpdateTimeView(alltime);
				
				int localtime = intent.getIntExtra("localwaytimeval", -1);
				if(localtime >= 0)
					UpdateLocalTimeView(localtime);
			}
			else
			if(intent.getAction().equals("club_thread_exist_intent"))
			{
				Toast.makeText(ValraNor.this, ValraNor.this.getString(R.string.tracker_toast_snd_already_run), Toast.LENGTH_LONG).show();
			}
			else
			if(intent.getAction().equals("club_thread_start_intent"))
			{
				StartSendThread();
			}
			else
			if(intent.getAction().equals("club_thread_stop_intent"))
			{
				// dialog is null until the first manual send, so the check avoids dismissing
				// nothing.
				if(dialog != null)
					dialog.dismiss();
			}
			else
			if(intent.getAction().equals("club_no_gps_intent"))
			{
				SetButtonStartStopped();
				checkGps();
			}
			else
			if(intent.getAction().equals("club_start_properties_intent"))
			{
				// Stops tracking, then asks whether to open the settings screen; yes opens it with
				// isCloseActivityAfterFinish true.
				SetButtonStartStopped();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ValraNor.this);
				builder.setTitle(ValraNor.this.getString(R.string.not_settings_alert_title));
				builder.setMessage(ValraNor.this.getString(R.string.not_settings_alert_message));
				builder.setPositiveButton(ValraNor.this.getString(R.string.yes), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StartPropertiesActivity(true);
					}
				});
				builder.setNegativeButton(ValraNor.this.getString(R.string.no), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
			else
			if(intent.getAction().equals("club_invalid_date_intent"))
			{
				// Same flow as missing settings, but with the invalid-date message and a button
				// that goes to settings.
				SetButtonStartStopped();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ValraNor.this);
				builder.setTitle(ValraNor.this.getString(R.string.not_settings_alert_title));
				builder.setMessage(ValraNor.this.getString(R.string.invalid_date_message));
				builder.setPositiveButton(ValraNor.this.getString(R.string.to_settings), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StartPropertiesActivity(true);
					}
				});
				builder.setNegativeButton(ValraNor.this.getString(R.string.cancel), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		}		
    };
	
    /**
     * Opens the settings screen for a result; onActivityResult handles
     * PROPERTIESACTIVITY_BACK_CODE by refreshing the title and labels.
     */
    private void StartPropertiesActivity(boolean isCloseActivityAfterFinish)
    {
    	this.isCloseActivityAfterFinish = isCloseActivityAfterFinish;
    	Intent intent = new Intent(this, SettingsScreen.class);
		startActivityForResult(intent, Constants.PROPERTIESACTIVITY_BACK_CODE);
    }
    
    private void StartLog()
    {
    	Intent intent = new Intent(this, LogListActivity.class);
		startActivity(intent);
    }
    
    private void OpenAboutActivity()
    {
    	Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
    }
    
    /**
     * Unlike the back key, this stops the service and the checker alarm before unregistering and
     * finishing, so tracking ends.
     */
    public void Quit()
    {
    	SetButtonStartStopped();
    	
    	try{unregisterReceiver(fromServiceReceiver); } catch (RuntimeException e) {} 
    	finish();
    }
    
    /**
     * Static so onCreateDialog paths and the group dialog can use it. It builds a throwaway
     * FileManagerImpl only for its date and time formatting and returns date + "_" + time, both
     * with empty separators.
     */
    public static String GenerateGroupName(Context context)
    {
    	File sdCard 		 = Environment.getExternalStorageDirectory();
        String absulutPath   = sdCard.getAbsolutePath()+"/ValraNor/Tracks/";
		FileManagerImpl filemrg	 = new FileManagerImpl(context, absulutPath);
		
    	return filemrg.GetCurrentDate("")+"_"+filemrg.GetCurrentTime("", 3);    	
    }
    
    /**
     * Writes the new member and zeroes the four counters in one commit, then sets the views
     * directly to zero text instead of reformatting from preferences.
     */
    private void UpdateNewGroupParams(String newgrname)
    {
    	settings_editor.putString("pref_member", newgrname);
    	settings_editor.putInt("allwaytime", 0);
    	settings_editor.putInt("allwaydistance", 0);
    	settings_editor.putInt("localwaydistance", 0);
    	settings_editor.putInt("localwaytime", 0);
    	settings_editor.commit();
    	
    	tview_member.setText(newgrname);
    	tview_localwaytime.setText("00:00");
    	tview_allwaytime.setText("00:00");
    	tview_allwaydistance.setText("0.0");
    	tview_localwaydistance.setText("0.0");
    }
    
    private void StartInNewGroup()
    {
    	String newname = GenerateGroupName(this);
		UpdateNewGroupParams(newname);
		SetButtonStartStarted();
    }
    
	/**
	 * newcolor is a drawable resource id sent by the service, not a color value.
	 */
	private void UpdateActivityColor(int newcolor)
	{
		btnStart.setBackgroundDrawable(getResources().getDrawable(newcolor));
	}
	
	/**
	 * id must name a TextView in this layout; otherwise findViewById returns null and setText
	 * throws.
	 */
	private void UpdateActivityText(int id, String text)
	{
		TextView tvLabel = (TextView)findViewById(id);
		tvLabel.setText(text);
	}
	
	private void UpdateActivityEnabled(boolean enable)
	{
		btnPhotoPoint.setEnabled(enable);
		enpointitems = enable;
	}
		
	/**
	 * Splits by 60 into two zero-padded fields: 135 gives h=2, m=15 and shows "02:15". Values of
	 * 6000 or more widen the first field, e.g. "100:00".
	 */
	private void UpdateLocalTimeView(int localwaytime)
	{
		int h =  localwaytime/60;
		int m = localwaytime - 60*h;
		
		tview_localwaytime.setText(String.format("%02d:%02d", h, m));
	}
	
	private void UpdateTimeView(int allwaytime)
	{
		int h =  allwaytime/60;
		int m = allwaytime - 60*h;
			
		tview_allwaytime.setText(String.format("%02d:%02d", h, m));
	}
		
	/**
	 * Reads the stored integer, divides by 1000 and rounds up (away from zero) to two decimals.
	 * For example, 1234 gives 1.234, which becomes 1.24 and shows "1.24"; 1500 shows "1.5",
	 * because double formatting drops the trailing zero; 0 shows "0.0".
	 */
	private void UpdateDistanceView()
	{
		int allwaydistance = settings.getInt("allwaydistance", 0);
		double lkm = allwaydistance / 1000.0;
		double km = BigDecimal.valueOf(lkm).setScale(2, RoundingMode.UP).doubleValue();
		tview_allwaydistance.setText(String.valueOf(km));
	}
	
	/**
	 * Same conversion for the session distance stored under localwaydistance.
	 */
	private void UpdateLocalDistanceView()
	{
		int localwaydistance = settings.getInt("localwaydistance", 0);
		double lkm = localwaydistance / 1000.0;
		double km = BigDecimal.valueOf(lkm).setScale(2, RoundingMode.UP).doubleValue();
		tview_localwaydistance.setText(String.valueOf(km));
	}
	
	private void SetNewPointText()
	{
    	NewPointNameDlg();
	}
	
	/**
	 * Asks the service to save the current coordinates before the camera opens, then launches the
	 * camera.
	 */
	private void CreatePhotoPoint()
    {
		Intent textpointIntent = new Intent();
    	textpointIntent.setAction("club_save_pntcoord_intent");
    	sendBroadcast(textpointIntent);
		
		startCameraActivity();
    }
	
	/**
	 * The photo name is stored in preferences before the camera starts. onPhotoTaken reads it back
	 * from there, which still works if this activity is recreated while the camera is in front,
	 * when fields would be lost.
	 */
	protected void startCameraActivity() 
	{
		File sdCard 		 = Environment.getExternalStorageDirectory();
        String absulutPath   = sdCard.getAbsolutePath()+"/ValraNor/Tracks/";
		
		String photoFileName  = "photo_"+filemrg.GetCurrentDate("")+"_"+filemrg.GetCurrentTime("", 3);
		settings_editor.putString("photoFileName", photoFileName);
		settings_editor.commit();
		
		String photoFilePath = absulutPath + photoFileName + ".jpg";
		File file = new File(photoFilePath);
		Uri outputFileUri = Uri.fromFile(file);
		
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		
		// Request code 0 is the photo case in onActivityResult.
		startActivityForResult(intent, 0);
	}
	
    /**
     * Code 0 is the camera: RESULT_OK continues to the point dialog, and anything else shows a
     * cancel toast. For the settings screen, a null data intent throws NullPointerException, which
     * is caught, and the title and labels are then left unrefreshed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {    	
    	switch (requestCode) 
    	{
        case 0:
        	if (resultCode == RESULT_OK) {
				onPhotoTaken();
			}
        	else
        	{
        		Log.i(Tag, "User cancelled");
        		Toast.makeText(this, getString(R.string.tracker_point_cancel), Toast.LENGTH_LONG).show();
        	}
            break;
        case Constants.PROPERTIESACTIVITY_BACK_CODE:
        	try
    		{
        		boolean is_new_member = data.getBooleanExtra("member_changed", false);
        		
        		if(is_new_member)
        		{
        			// reset the counters for the new member
            		UpdateNewGroupParams(settings.getString("pref_member", ""));
        		}
        		
        		setTitle(getText(R.string.app_name)+" - "+settings.getString("pref_master_name", ""));
        		tview_event.setText(settings.getString("pref_event_name", ""));
        		tview_member.setText(settings.getString("pref_member", ""));
    		}
    		catch (NullPointerException npe) {}
        	
            break;
        }
    }
    
    /**
     * Finds the photo file, builds the point broadcast, and shows a full-screen dialog with name
     * and description fields plus a keypad. Only the confirm button saves sidecar files, appends
     * to photo_log and sends the broadcast.
     */
    protected void onPhotoTaken() 
    {    	
    	final Intent photopointIntent = new Intent();
    	photopointIntent.setAction("club_point_with_text_intent");
    	
		String photoFileName  = settings.getString("photoFileName", ""); 
		// Reset so a leftover file from an earlier point is never deleted by this dialog's back
		// handler.
		photo_file = null;
		
		File sdCard 		 = Environment.getExternalStorageDirectory();
        String absulutPath   = sdCard.getAbsolutePath()+"/ValraNor/Tracks/";
        
        // no stored name: fall back to the most recently modified photo
        if(photoFileName.equals(""))
        {
        	try
        	{
	        	File dir 		= new File(absulutPath);
	        	// listFiles returns null when the folder is missing; Arrays.sort then throws
	        	// NullPointerException, which the catch swallows.
	        	File[] filesjpg	= dir.listFiles(new FileFilterImpl("jpg"));
	
	        	// Ascending by last-modified time, so the last element is the newest JPEG.
	        	Arrays.sort(filesjpg, new Comparator<File>() {
	                public int compare(File o1, File o2) {
	
	                    if (o1.lastModified() > o2.lastModified()) {
	                        return 1;
	                    } else if (o1.lastModified() < o2.lastModified()) {
	                        return -1;
	                    } else {
	                        return 0;
	                    }
	                }
	
	            });
	            photoFileName = filesjpg[filesjpg.length-1].getName();
	            // Strips ".jpg" to get the base name shared by the photo and its subj_ and desc_
	            // sidecar files.
	            photoFileName = photoFileName.replace(".jpg", "");
            } catch (NullPointerException npe) {}
        }
                
        photo_file = new File(absulutPath + photoFileName + ".jpg");
        photopointIntent.putExtra("NewPointName", photoFileName);
        photopointIntent.putExtra("IsPhotoFile", true);
        // Final copy so the confirm listener can build the sidecar file names.
        final String photo_name = photoFileName; 
    	
		View dialogView = View.inflate(this, R.layout.point_descr, null);
		pnt_name = (EditText)dialogView.findViewById(R.id.point_edit_textname);
		
		final EditText pnt_descr = (EditText)dialogView.findViewById(R.id.point_edit_description);
		
		// All keypad buttons share one listener, which switches on the view id.
		Button btn_one = (Button)dialogView.findViewById(R.id.btn_one);
		btn_one.setOnClickListener(num_keyboard_listener);
		Button btn_two = (Button)dialogView.findViewById(R.id.btn_two);
		btn_two.setOnClickListener(num_keyboard_listener);
		Button btn_three = (Button)dialogView.findViewById(R.id.btn_three);
		btn_three.setOnClickListener(num_keyboard_listener);
		
		Button btn_four = (Button)dialogView.findViewById(R.id.btn_four);
		btn_four.setOnClickListener(num_keyboard_listener);
		Button btn_five = (Button)dialogView.findViewById(R.id.btn_five);
		btn_five.setOnClickListener(num_keyboard_listener);
		Button btn_six = (Button)dialogView.findViewById(R.id.btn_six);
		btn_six.setOnClickListener(num_keyboard_listener);
		
		Button btn_seven = (Button)dialogView.findViewById(R.id.btn_seven);
		btn_seven.setOnClickListener(num_keyboard_listener);
		Button btn_eight = (Button)dialogView.findViewById(R.id.btn_eight);
		btn_eight.setOnClickListener(num_keyboard_listener);
		Button btn_nine = (Button)dialogView.findViewById(R.id.btn_nine);
		btn_nine.setOnClickListener(num_keyboard_listener);
		
		Button btn_zero = (Button)dialogView.findViewById(R.id.btn_zero);
		btn_zero.setOnClickListener(num_keyboard_listener);
		Button btn_kp = (Button)dialogView.findViewById(R.id.btn_kp);
		btn_kp.setOnClickListener(num_keyboard_listener);
		Button btn_kt = (Button)dialogView.findViewById(R.id.btn_kt);
		btn_kt.setOnClickListener(num_keyboard_listener);
		
		Button btn_f = (Button)dialogView.findViewById(R.id.btn_f);
		btn_f.setOnClickListener(num_keyboard_listener);
		Button btn_fkp = (Button)dialogView.findViewById(R.id.btn_fkp);
		btn_fkp.setOnClickListener(num_keyboard_listener);
		
		// cancelable is true, but the key listener below consumes back and asks for confirmation
		// instead.
		final Dialog point_dlg = new Dialog(this, android.R.style.Theme_DeviceDefault);
		point_dlg.setTitle(getString(R.string.app_name));
		point_dlg.setContentView(dialogView);
		point_dlg.setCancelable(true);
		point_dlg.setCanceledOnTouchOutside(false);
		
		// Back opens a confirmation. Yes deletes the photo and closes the dialog without
		// broadcasting or logging a point; cancel leaves the point dialog open. Other keys return
		// false and get default handling.
		point_dlg.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				   if (keyCode == KeyEvent.KEYCODE_BACK) 
				   { 
					   AlertDialog.Builder exit_alert = new AlertDialog.Builder(ValraNor.this)
					   .setMessage(R.string.tracker_point_cancel_alert)
					   .setPositiveButton(ValraNor.this.getString(R.string.yes), new DialogInterface.OnClickListener() 
					   {
						   @Override
						   public void onClick(DialogInterface dialog, int which) 
						   {
							   if(photo_file != null)
							   {
								   photo_file.delete();
							   }
							   
							   point_dlg.dismiss();
						   }
					   })
					   .setNegativeButton(ValraNor.this.getString(R.string.cancel),new DialogInterface.OnClickListener() 
					   {
						   @Override
						   public void onClick(DialogInterface dialog, int which) 
						   {
							   dialog.dismiss();
						   }
					   }); 
					   
					   exit_alert.create();
					   exit_alert.show(); 
					   
		               return true;
				    }				
				return false;
			}
		});
		
		// Sidecar files are written only for non-empty fields: the name goes to subj_<photo>.txt
		// and the description to desc_<photo>.txt.
		Button confirm = (Button)dialogView.findViewById(R.id.btn_point_confirm);
		confirm.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(!pnt_name.getText().toString().equals(""))
					filemrg.CreatePointNameFile("subj_"+photo_name+".txt", pnt_name.getText().toString());
								
				if(!pnt_descr.getText().toString().equals(""))
					filemrg.CreatePointDescriptionFile("desc_"+photo_name+".txt", pnt_descr.getText().toString());
				
				// Log entry: file name, the user's name text, a creation stamp using "-" and ":"
				// separators, and empty arch_name, date_send and status.
				JSONObject file_info = new JSONObject();
			    try 
			    {
			    	if (photo_file != null) {
						file_info.put("file_name", photo_file.getName());
					}

					if (pnt_name != null) {
						file_info.put("file_user_name", pnt_name.getText()
								.toString());
					}

					file_info.put("date_create", filemrg.GetCurrentDate("-")
							+ " " + filemrg.GetCurrentTime(":", 2));
				    file_info.put("arch_name", "");
					file_info.put("date_send", "");
					file_info.put("status", "");				    
				   
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// photo_log holds one JSON object. Unparsable stored text is replaced with a new
				// empty object, which drops the old entries.
				String sbase_array =  settings.getString("photo_log", "");
				JSONObject obj = null;
				
				if(!sbase_array.equals(""))
				{
					try {
						obj = new JSONObject(sbase_array);
					} catch (JSONException e) {
						e.printStackTrace();
						obj = new JSONObject();
					}
				}
				else
				{
					obj = new JSONObject();
				}
				
				if (obj != null) {
					try {
						// accumulate stores the first entry as a plain string value and turns
						// later ones into an array, e.g. after two photos
						// {"photo_info":["{...}","{...}"]}. Each entry is the JSON text of
						// file_info, not a nested object.
						obj.accumulate("photo_info", file_info.toString());
						settings_editor.putString("photo_log", obj.toString());
						settings_editor.commit();
						Log.i(Tag, obj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The broadcast goes out only after the sidecar files and the log entry are saved.
				sendBroadcast(photopointIntent);
				
				point_dlg.dismiss();
			}
		});
		
		point_dlg.show();
    }
    
    /**
     * Digit buttons append their digit directly. The four labelled buttons append their string
     * resource text as a separate word via SetEditContent.
     */
    private View.OnClickListener num_keyboard_listener = new View.OnClickListener() 
    {		
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
			case R.id.btn_one:
				SetEditContent("1", false);
				break;
			case R.id.btn_two:
				SetEditContent("2", false);
				break;
			case R.id.btn_three:
				SetEditContent("3", false);
				break;
			case R.id.btn_kp:
				SetEditContent(getText(R.string.kp).toString(), true);
				break;
			case R.id.btn_four:
				SetEditContent("4", false);
				break;
			case R.id.btn_five:
				SetEditContent("5", false);
				break;
			case R.id.btn_six:
				SetEditContent("6", false);
				break;
			case R.id.btn_kt:
				SetEditContent(getText(R.string.kt).toString(), true);
				break;
			case R.id.btn_seven:
				SetEditContent("7", false);
				break;
			case R.id.btn_eight:
				SetEditContent("8", false);
				break;
			case R.id.btn_nine:
				SetEditContent("9", false);
				break;
			case R.id.btn_f:
				SetEditContent(getText(R.string.f).toString(), true);
				break;
			case R.id.btn_zero:
				SetEditContent("0", false);
				break;
			case R.id.btn_fkp:
				SetEditContent(getText(R.string.fkp).toString(), true);
				break;
			}
		}
	};
	
	/**
	 * When is_punkt is true and the field is not empty, a space is added first. For example, "12"
	 * plus the kp text gives "12 " followed by that text, and pressing 3 next appends "3" with no
	 * space. The cursor is then moved to the end.
	 */
	private void SetEditContent(String num, boolean is_punkt)
	{
		String textvalue = pnt_name.getText().toString();
		
		if(is_punkt && !textvalue.equals("")) 
			textvalue += (" " + num);
		else
			textvalue += num;
		
		pnt_name.setText(textvalue);
		pnt_name.setSelection(pnt_name.length());
	}
	
	/**
	 * Inner class so that back can reach the activity's httpThread.
	 */
	public class Progress extends ProgressDialog
	{   
		public Progress(Context context)
	    {
	        super(context);    
	    }
    
		@Override
		public void onBackPressed() 
		{
			// Back stops the running send thread before closing the dialog, so cancelling the
			// dialog also cancels the upload.
			httpThread.stop();
			dismiss();
		}
	}
}
