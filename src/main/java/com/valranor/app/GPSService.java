package com.valranor.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class GPSService extends Service implements LocationListener
{
	
	/**
	 * Root folder for track files: external storage plus /ValraNor/Tracks/, with a trailing slash
	 * so subfolder and file names are appended directly.
	 */
	private String absulutPath;
	private Resources res;
	/**
	 * Track stream from FileManagerImpl, replaced on every PackAndSend; writes to it catch
	 * NullPointerException because it may be null.
	 */
	private FileOutputStream coordstream;
	private LocationManager lm;
	private GpsStatus.Listener status_listener;
	private FileManagerImpl filemanager;
	private HTTPThreadImpl httpThread;
	/**
	 * True while there is no usable fix. It starts true, and while set, new fixes are neither
	 * written nor buffered.
	 */
	private boolean isUnavailable;
	/**
	 * Set for send type 1 (distance) and 3 (archive size) in _startService; they enable the
	 * matching send triggers in onLocationChanged.
	 */
	private boolean isMetresCount;
	private boolean isFileSizeCount;
	/**
	 * True from starting httpThread until club_thread_stopped_intent arrives; it keeps a second
	 * upload from starting.
	 */
	private boolean isThreadStarted;
	/**
	 * Previous rounded fix used for distance. 0.0/0.0 means there is no previous point, so the
	 * next fix measures zero metres.
	 */
	private double oldlat;
	private double oldlon;
	/**
	 * Metres that must build up in distance before a fix is written; -1 until _startService parses
	 * pref_prorezhivanie, and 5 when that text is not a number.
	 */
	private int prorezhivanie;
	/**
	 * Metres summed over written fixes in distance mode; reset to 0 each time it reaches
	 * pref_send_interval.
	 */
	private int countermetres;
	/**
	 * Metres built up since the last written fix; cleared after each write.
	 */
	private int distance;
	/**
	 * Send mode: -1 unset, 0 timed, 1 by distance, 2 manual, 3 by archive size, matched against
	 * string resources in _startService.
	 */
	private int state;
	/**
	 * One-shot send timer for mode 0. RunTimer schedules a single task, and PackAndSend replaces
	 * the Timer to schedule the next one.
	 */
	private Timer timer;
	/**
	 * Watchdog timer for the upload worker, fed with SndTask id 2.
	 */
	private Timer timer_checker;
	/**
	 * Created while the service object is built on the main thread, so timer tasks use it to post
	 * work back to that thread.
	 */
	public final Handler mHandler = new Handler();
	/**
	 * Forces the first fix after start to be written whatever its distance; with an external
	 * receiver it also marks recording as available.
	 */
	private boolean firststart;
	/**
	 * True for the duration of PackAndSend; while it is set and a fix is available,
	 * onLocationChanged appends fixes to tempcoordstr instead of the stream.
	 */
	private boolean sendrequest;
	private static final String TAG = "ValraNor_GPSService";
	private Criteria locationCriteria;
	private SharedPreferences.Editor settings_editor;
	/**
	 * Number of 30-second watchdog rounds done for the current upload; the worker is stopped when
	 * it reaches 20.
	 */
	private int threadstatecounter;
	/**
	 * Set when the service stops itself over a setup problem; onDestroy then only stores
	 * not_restart.
	 */
	private boolean forceStop;
	private static SharedPreferences settings;
	/**
	 * Sent to the activity as the track-button enabled flag; true while a fix is available.
	 */
	private boolean enable;
	/**
	 * Drawable id of the start-button colour sent to the activity: yellow while waiting, green
	 * with a fix, red when out of service.
	 */
	private int color;
	private NotificationManager mNM;
	/**
	 * Fix state inferred from GPS status events and fix age; also picks the notification for
	 * show_notification_intent.
	 */
	private boolean has_gps_fix;
	private Location last_location;
	/**
	 * elapsedRealtime of the latest fix; in the satellite-status handler a fix older than 20 s
	 * counts as lost.
	 */
	private long last_location_millis;
	/**
	 * True after the GPS engine reports it stopped; selects the red notification.
	 */
	private boolean state_stopped;
	/**
	 * Upload results received while the activity was not running, held until
	 * club_activity_started_intent delivers them once.
	 */
	private String packetValue;
	private String lastsession;
	/**
	 * Whether the activity is known to be running. It decides between launching the activity and
	 * broadcasting to it, and gates UI update broadcasts.
	 */
	private boolean isActivityEnabled;
	/**
	 * Minute ticker that adds to the allwaytime and localwaytime preferences.
	 */
	private Timer waytimecounter;
	
	private int checktimecounter;
	/**
	 * Set when GPS was off at start; onDestroy then skips cleanup of listeners, timers and files
	 * that were never set up.
	 */
	private boolean isnogpsstopping;
	/**
	 * Position captured by SavePointCoordinates for the next named point; null or empty when none
	 * is held.
	 */
	private String savelat, savelon;
	
	/**
	 * Binding is not supported; the service is driven by start commands and broadcasts.
	 */
	@Override
	public IBinder onBind( Intent i ) {
		return null;
	}
	
	@Override
	public void onCreate() {
        super.onCreate();
        Log.i(TAG, "OnCreate");
	}
	
	/**
	 * Each start command reruns the whole setup: read the activity flag, check GPS, preferences
	 * and date period, then reset session state and call _startService. START_STICKY lets the
	 * system recreate the service, and such a restart can deliver a null intent, which the catch
	 * below tolerates.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		
		super.onStartCommand( intent, flags, startId);
		
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		isnogpsstopping = false;
		isActivityEnabled = false;
		forceStop = false;
		checktimecounter = 0;
		
		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        
		try
		{
			// A missing intent or extras throws NullPointerException, which is caught, so the flag
			// stays false and problems are reported by launching the activity.
			isActivityEnabled = intent.getExtras().getBoolean("isActivityStarted");
			Log.i(TAG, "activity state - " + String.valueOf(isActivityEnabled));
		}
	    catch (NullPointerException e)
	    {
	    	
	    }
        
		// With GPS off nothing can be recorded. A running activity gets a broadcast and the
		// service stays alive, flagged so onDestroy skips cleanup; otherwise the activity is
		// launched with the event extra and the service stops with forceStop set.
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
			isnogpsstopping = true;
			if (!isActivityEnabled)
			{
				Intent dialogIntent = new Intent(getBaseContext(), ValraNor.class);
		    	// A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
		    	dialogIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		    	dialogIntent.putExtra ("event", "club_no_gps_intent");
		    	getApplication().startActivity(dialogIntent);
		    	forceStop = true;
		    	stopSelf();
			}
			else
			{
				Intent snd_intent = new Intent();
	    		snd_intent.setAction("club_no_gps_intent");
	    		sendBroadcast(snd_intent);
			}
        }
        else
        {        		
			res = getBaseContext().getResources(); 
			
	     	File sdCard = Environment.getExternalStorageDirectory();
	     	absulutPath = sdCard.getAbsolutePath() + "/ValraNor/Tracks/";

	     	filemanager = new FileManagerImpl(getBaseContext(),absulutPath);
	     	
	     	mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	     	
	     	// first_run seeds every setting read below with false or the empty string, so a fresh
	     	// install fails the required-settings check and the user is sent to fill them in.
	     	if (settings.getBoolean("first_run", true))
			{
	     		// Авторизация и получение данных о пользователе
	     		settings_editor.putBoolean("pref_external_gps", false);
	     		settings_editor.putBoolean("pref_notification_icon", false);
	     		// Автоматический запуск
	     		settings_editor.putBoolean("pref_auto", false);
	     		// Контроль скорости
	     		settings_editor.putBoolean("pref_speed_control", false);
				settings_editor.putString("pref_master", "");
				settings_editor.putString("pref_member", "");
				settings_editor.putString("pref_login", "");
	     		// Дополнительные параметры
	     		settings_editor.putString("pref_event_name", "");
				settings_editor.putString("pref_event_passwd", "");
				settings_editor.putString("pref_access", "");
	     		// Отправка данных
	     		settings_editor.putString("pref_send_type", "");
	     		settings_editor.putString("pref_send_interval", "");
	     		// Периодическое прорежавание трека
	     		settings_editor.putString("pref_prorezhivanie", "");
	     		// Период активности
	     		settings_editor.putString("pref_date_start", "");
	     		settings_editor.putString("pref_date_end", "");
				settings_editor.putBoolean("first_run", false);

				settings_editor.commit();
			}
			
	     	String login = settings.getString("pref_login", "");
			String event_passwd = settings.getString("pref_event_passwd", "");
			String groupname = settings.getString("pref_member", "");
			String prorezh = settings.getString("pref_prorezhivanie", "");
			String access = settings.getString("pref_access", "");
			String sendtype = settings.getString("pref_send_type", "");
			String interval = settings.getString("pref_send_interval", "");
			String date_start = settings.getString("pref_date_start", "");
			String date_end = settings.getString("pref_date_end", "");
	     	
	     	// All nine settings must be non-empty; any empty one means setup is incomplete.
	     	if (login.equals("") || event_passwd.equals("") || groupname.equals("") || prorezh.equals("") || 
	     		access.equals("") || sendtype.equals("") || interval.equals("") || date_start.equals("") || 
	     		date_end.equals(""))
	     	{
	     		// Unlike the no-GPS case, both branches stop the service here, with forceStop set
	     		// so onDestroy only records not_restart.
	     		if (!isActivityEnabled)
				{
	     			// переход на главную форму и вывод сообщения о необходимости заполнения стартовых параметров
	     			Intent dialogIntent = new Intent(getBaseContext(), ValraNor.class);
			     	dialogIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			     	dialogIntent.putExtra ("event", "club_start_properties_intent");
			     	getApplication().startActivity(dialogIntent);
			     	forceStop = true;
		            stopSelf();
				}
				else
				{
					Intent snd_intent = new Intent();
		    		snd_intent.setAction("club_start_properties_intent");
		    		sendBroadcast(snd_intent);
		    		forceStop = true;
		            stopSelf();
				}
	     	}
	     	else
	     	{
	     		// FileManagerImpl.IsDateActive judges the configured start and end; outside the
	     		// period the same report-and-stop pattern is used.
	     		if (!filemanager.IsDateActive(date_start, date_end))
	     		{
	     			if (!isActivityEnabled)
					{
		     			// переход на главную форму и вывод сообщения о недействительном периоде активности
		     			Intent dialogIntent = new Intent(getBaseContext(), ValraNor.class);
				     	dialogIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
				     	dialogIntent.putExtra ("event", "club_invalid_date_intent");
				     	getApplication().startActivity(dialogIntent);
				     	forceStop = true;
			            stopSelf();
					}
					else
					{
						Intent snd_intent = new Intent();
			    		snd_intent.setAction("club_invalid_date_intent");
			    		sendBroadcast(snd_intent);
			    		forceStop = true;
			            stopSelf();
					}
	     		}
	     		else
	     		{
	     			locationCriteria = new Criteria();
		     		locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		     		
		     		//setup the intent filters
		     		IntentFilter filter = new IntentFilter("club_send_intent");
		     		filter.addAction("club_close_intent");
		     		filter.addAction("club_create_point_intent");
		     		filter.addAction("club_point_with_text_intent");
		     		filter.addAction("club_save_pntcoord_intent");
		     		filter.addAction("club_thread_stopped_intent");
		     		filter.addAction("club_activity_stoped_intent");
		     		filter.addAction("club_activity_started_intent");
		     		filter.addAction("show_notification_intent");
		     		try
		     		{
		     			unregisterReceiver(serviceReceiver);	// a second start command registers it anew
		     		}
		     		catch (RuntimeException e) {}
		     		// Unregistering a receiver that is not registered throws, as on the first
		     		// start; that exception is swallowed above, so the receiver is registered once
		     		// per live service.
		     		registerReceiver(serviceReceiver, filter);
		     		
		     		// The worker gets the preferences, resources, track root and file manager it
		     		// uploads from; JustSend or PackAndSend starts it later.
		     		httpThread = new HTTPThreadImpl(settings, res, absulutPath, filemanager, getApplicationContext(), 1);
		     		
		     		SetDirectories();
		     		
		     		// Clears the buffered and last-written coordinate strings and the speed-zone
		     		// state, so nothing carries over from an earlier session.
		     		settings_editor.putString("tempcoordstr", "");
		     		settings_editor.putString("lastcoordstr", "");
		     		settings_editor.putBoolean("speed_violation", false);
		     		settings_editor.putInt("speed_control_distance", 0);
		     		settings_editor.commit();
		     		
		     		
		     		// Fresh session: no previous point, the first fix is written unconditionally,
		     		// and recording waits for a fix because isUnavailable is true.
		     		oldlat = 0.0;
		     		oldlon = 0.0;
		     		sendrequest = false;
		     		firststart = true;
		     		isUnavailable = true;
		     		isMetresCount = false;
		     		isFileSizeCount = false;
		     		isThreadStarted = false;
		     		
		     		if (timer != null) timer.cancel();	// a second start command replaces the send timer
		     		timer = null;
		     		// Stays -1 until _startService matches the send type; prorezhivanie likewise
		     		// until it is parsed.
		     		state = -1;
		     		prorezhivanie = -1;
		     		countermetres = 0;
		     		distance = 0;
		     		// The local distance and time count only this session and are zeroed here,
		     		// while allwaydistance and allwaytime keep growing across sessions.
		     		settings_editor.putInt("localwaydistance", distance);
		     		settings_editor.putInt("localwaytime", 0);
		     		settings_editor.commit();
		     		color = R.drawable.startbtnyellow;
		     		if (settings.getBoolean("pref_notification_icon", false))
					{
		     			ShowNotification(R.drawable.icon_yellow, getText(R.string.notification_gps_wait).toString());
					}
		     		_startService();
	     		}
	     	}
	     	
        }
		return START_STICKY;
	}
	
	/**
	 * Cleanup runs only for a normal stop of a started service. Location updates and listeners go
	 * first, then timers and the worker, then the last known position is saved, and finally the
	 * track is closed and zipped so the last section is archived.
	 */
	@Override
	public void onDestroy()
	{
		Log.v(TAG, "Destroy");
		if (forceStop == false)
		{
			if (!isnogpsstopping)
			{
				lm.removeUpdates(this);
				lm.removeGpsStatusListener(status_listener);
				try
				{
					unregisterReceiver(serviceReceiver);
				}
				catch (RuntimeException e)
				{
					
				}
				if (timer != null)
				{
					timer.cancel();
					timer = null;
				}
				StopWayTimeTimer();
				if (isThreadStarted)
				{
					if (timer_checker != null)
					{
						timer_checker.cancel();
					}
					httpThread.stop();
					httpThread = null;
					isThreadStarted = false;
				}
				SharedPreferences.Editor settings_editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
				try
				{
					// Rounded to four decimals away from zero, so 55.12341 becomes 55.1235; a null
					// last location throws NullPointerException and nothing is saved.
					double lat=new BigDecimal(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude()).setScale(4, RoundingMode.UP).doubleValue(); 
					double lon=new BigDecimal(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude()).setScale(4, RoundingMode.UP).doubleValue();
					settings_editor.putString("savedlat",String.valueOf(lat));
					settings_editor.putString("savedlon",String.valueOf(lon));
					settings_editor.putLong("lastsignaltime", System.currentTimeMillis());
					settings_editor.commit();
				}
				catch (NullPointerException e)
				{
					
				}
				
				// Cleared even when saving the position failed, so the next session does not start
				// with a stale buffer.
				settings_editor.putString("tempcoordstr", "");
				settings_editor.putString("lastcoordstr", "");
				settings_editor.commit();
				
				if (settings.getBoolean("pref_notification_icon", false))
				{
					if (mNM != null) mNM.cancel(Constants.NOTIFICATION);
				}
				
				// The stream is closed before PackInZip so the archive holds the finished track.
				filemanager.CloseFileStream(coordstream,isUnavailable);
				if (filemanager.PackInZip())
				{
					// Only the timed and distance modes ask the activity to start an upload after
					// this final pack.
					if (state == 0 || state == 1)
					{
						Intent intent = new Intent();
		    			intent.setAction("club_thread_start_intent");
		    			sendBroadcast(intent);
		    			Log.v(TAG, "Send THREAD_START_INTENT to Activity");
					} 
				}
			}
		}
		else
		{
			// A self-stop over a setup problem stores not_restart in the preferences instead of
			// running cleanup.
			settings_editor.putBoolean("not_restart", true);
			settings_editor.commit();
		}
	}
	
	/**
	 * Opens the track stream and group file, reads the thinning distance, attaches status
	 * listening for the built-in receiver, requests GPS updates, maps the send type to state, and
	 * starts the send timer, alarm and minute ticker. It relies on onStartCommand having set
	 * settings, res, filemanager and the counters first.
	 */
	private void _startService()
	{
		Log.i(TAG, "_startService()");
		
		coordstream = filemanager.CreateFileStream();
		filemanager.CreateGroupFile(settings.getString("pref_member", ""));
		try
		{
			// Empty was seeded on first run and rejected earlier, so a value is normally present;
			// text that is not a number falls back to 5 metres.
			prorezhivanie = Integer.parseInt(settings.getString("pref_prorezhivanie", "5"));
		}
		catch (NumberFormatException e)
		{
			prorezhivanie = 5;
		}
		// An external receiver gets its fix state from onStatusChanged and the first fix instead
		// of GpsStatus events.
		if (!settings.getBoolean("pref_external_gps", false))
		{
			if (status_listener != null) lm.removeGpsStatusListener(status_listener);	// left by a previous start command
			// Fix tracking for the built-in receiver. Gaining a fix opens a new file section;
			// losing it closes the section and zeroes oldlat/oldlon, so the distance across the
			// gap is not counted.
			status_listener = new GpsStatus.Listener()
	    	{
	    		@Override
	    		public void onGpsStatusChanged (int event)
	    		{
	    			switch (event)
	    	       	{
	    	       		// The engine started searching, so the notification shows waiting.
	    	       		case GpsStatus.GPS_EVENT_STARTED:
	    			 		Log.e(TAG, "Started!");
	    			 		if (settings.getBoolean("pref_notification_icon", false))
	    					{
	    						ShowNotification(R.drawable.icon_yellow, getText(R.string.notification_gps_wait).toString());
	    					}
	    			 		state_stopped = false;
	    	       		break;
	    	       		// The engine stopped: close any open section, mark it stopped with no fix,
	    	       		// and show yellow in the activity and a red notification.
	    	       		case GpsStatus.GPS_EVENT_STOPPED:
	    	       			Log.e(TAG, "Stopped");
	    	       			color = R.drawable.startbtnyellow;
	    	       			if (!isUnavailable)
	    	       			{
	    	       				filemanager.CloseFileSection(coordstream);
	    	       				if (settings.getBoolean("pref_notification_icon", false))
	    	       				{
	    	       					ShowNotification(R.drawable.icon_red, getText(R.string.notification_gps_off).toString());
	    	       				}
	    	       			}
			 				isUnavailable = true;
			 				state_stopped = true;
			 				has_gps_fix = false;
			 				enable = false;
	    	       			oldlat=0.0;
   		 					oldlon=0.0;
   		 					UpdateActivity();
	    	       		break;
	    	       		// A section is opened only if recording was unavailable, so a repeated
	    	       		// first-fix event does not open a second one.
	    	       		case  GpsStatus.GPS_EVENT_FIRST_FIX:
	    	       			Log.e(TAG, "First Fix/ Refix");
	    	       			color = R.drawable.startbtngreen;
	    	       			if (isUnavailable)
   		 					{
   		 						filemanager.OpenFileSection(coordstream);
   		 						if (settings.getBoolean("pref_notification_icon", false))
   	    	       				{
   		 							ShowNotification(R.drawable.icon, getText(R.string.notification_gps_read).toString());
   	    	       				}
   		 					}
   		 					isUnavailable = false;
   		 					enable = true;
   		 					has_gps_fix = true;
   		 					UpdateActivity();
	    	       		break;
	    	       		// Satellite status arrives often, so fix state is inferred from the age of
	    	       		// the last fix. A 5 s old fix with has_gps_fix false flips to acquired; a
	    	       		// 25 s old fix with has_gps_fix true flips to lost; in between nothing
	    	       		// changes, so each change runs once.
	    	       		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
	    					if (last_location != null)
	    			        {
				                long locationAge = SystemClock.elapsedRealtime() - last_location_millis;
				                if (locationAge < 20000) // 20 secs
				               
				                {
				                	if (!has_gps_fix)
						            {
				                		Log.e(TAG, "Fix Acquired");
						            	color = R.drawable.startbtngreen;
						            	if (isUnavailable)
			   		 					{
			   		 						filemanager.OpenFileSection(coordstream);
			   		 						if (settings.getBoolean("pref_notification_icon", false))
			   	    	       				{
			   		 							ShowNotification(R.drawable.icon, getText(R.string.notification_gps_read).toString());
			   	    	       				}
			   		 					}
			   		 					isUnavailable = false;
			   		 					enable = true;
			   		 					UpdateActivity();
						            }
				                	has_gps_fix = true;
				                } 
				                else if (has_gps_fix)
				                {
				                	Log.e(TAG, "Fix Lost (expired)");
				                	color = R.drawable.startbtnyellow;
				                	if (!isUnavailable)
			       	       			{
			       	       				filemanager.CloseFileSection(coordstream);
			       	       				if (settings.getBoolean("pref_notification_icon", false))
			       	       				{
			       	       					ShowNotification(R.drawable.icon_yellow, getText(R.string.notification_gps_lost).toString());
			       	       				}
			       	       			}
					 				isUnavailable = true;
					 				enable = false;
			    	       			oldlat=0.0;
			   		 				oldlon=0.0;
			   		 				UpdateActivity();
				                	has_gps_fix = false;
				                }
	    					}
	    				break;
	    	       	}
	    		}
	    	};
			lm.addGpsStatusListener(status_listener);
		}
		
		// minTime and minDistance of 0 ask for every fix; thinning is done in onLocationChanged
		// instead.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		// The stored send type is compared with string resources; a value that matches none leaves
		// state at -1, and no send trigger is armed.
		if (settings.getString("pref_send_type", "").equals(res.getString(R.string.sndtype_time)))
		{
			state = 0;
		}
		else if (settings.getString("pref_send_type", "").equals(res.getString(R.string.sndtype_length)))
		{
			state = 1;
		}
		else if (settings.getString("pref_send_type", "").equals(res.getString(R.string.sndtype_byhands)))
		{
			state = 2;
		}
		else if (settings.getString("pref_send_type", "").equals(res.getString(R.string.sndtype_filesize)))
		{
			state = 3;
		}
		
    	// Only timed mode needs a Timer now: distance and size modes are driven from
    	// onLocationChanged, and manual mode waits for club_send_intent.
    	if (state == 0)
		{
			timer = new Timer();
			RunTimer();
		}
		else if (state == 1)
		{
			Log.v(TAG, "metres");
			isMetresCount = true;
		}
		else if (state == 3)
		{
			Log.v(TAG, "filesize");
			isFileSizeCount = true;
		}
    	
    	// A new watchdog Timer for each start; it is scheduled only when an upload begins.
    	timer_checker = new Timer();
    	StartStopAlarm(false);
    	StartWayTimeTimer();
	}
	
	/**
	 * Sets a one-shot RTC_WAKEUP alarm 60 s ahead that broadcasts to Receiver_ServiceChecker; with
	 * isStop true it only cancels. FLAG_CANCEL_CURRENT plus the explicit cancel keep at most one
	 * such alarm pending.
	 */
	private void StartStopAlarm(boolean isStop)
	{
		AlarmManager check_state = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent_check = new Intent(getApplicationContext(), Receiver_ServiceChecker.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent_check, PendingIntent.FLAG_CANCEL_CURRENT);
		
		int alarm_time = 60;//seconds
		
		Log.i(TAG, "alarm_time = " + String.valueOf(alarm_time));
		
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(System.currentTimeMillis());
		// The trigger time is now plus 60 000 ms of wall-clock time.
		time.add(Calendar.SECOND, alarm_time);
		
		check_state.cancel(pendingIntent);
		
		if (!isStop)
		{
			Log.i(TAG, "Set alarm");
			check_state.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
		}
	}
	
	/**
	 * Sends the current button colour and enabled flag to the activity. With no activity running
	 * nothing is sent; the activity gets these values on club_activity_started_intent instead.
	 */
	private void UpdateActivity()
	{
		if (isActivityEnabled)
		{
			Log.i(TAG, "onStatusChanged; send intent");
			Intent intent = new Intent();
    		intent.setAction("club_update_activity_intent");
    		intent.putExtra("color", color);
    		intent.putExtra("isenable", 0);
    		intent.putExtra("enable", enable);
    		sendBroadcast(intent);
		}
	}
	
	//**таймер вызова отправки данных
    private void RunTimer()
	{
	    // Schedules one send after pref_send_interval minutes, e.g. "15" gives 1000*60*15 = 900
	    // 000 ms. Text that is not a number leaves no task scheduled. The task does not repeat;
	    // PackAndSend schedules the next one.
	    if (timer != null)
	    {
	    	try
			{
		    	int timerinterval = Integer.valueOf(settings.getString("pref_send_interval", ""));
		    	timer.schedule(new SndTask(this,1), 1000*60*timerinterval);
		    	Log.v(TAG, "timer started. interval: " + settings.getString("pref_send_interval", ""));
			}
			catch (NumberFormatException e)
			{
				
			}
	    }
	}
	
	/**
	 * Runs on the Timer's own thread and only posts a Runnable to the main-thread handler: id 1
	 * packs and sends, id 2 runs the upload watchdog, and any other id does nothing.
	 */
	private static class SndTask extends TimerTask
	{
	    private final GPSService serv;
	    private int timerid;
	    public SndTask(GPSService subject, int timerid)
	    {
	    	this.serv = subject;
	    	this.timerid = timerid;
	    }
	    
	    @Override
	    public void run()
	    { 
	        Log.v(TAG, "Timer Task enabled");
	        switch (timerid)
	        {
	        	case 1: serv.mHandler.post(serv.mUpdateResults); break;
	        	case 2: serv.mHandler.post(serv.checkThreadState); break;
	        	default: break;
	        }
	    }
	}

	/**
	 * Runnables posted through mHandler, so packing, sending and the watchdog run on the main
	 * thread alongside the location and broadcast callbacks.
	 */
	final Runnable mUpdateResults = new Runnable()
    {
        public void run()
        {
        	updateResultsInUi(1);
        }
    };
    
    /**
     * Used by size mode when archives already waiting are big enough: starts the upload without
     * packing the live track.
     */
    final Runnable send_without_pack = new Runnable()
    {
        public void run()
        {
        	updateResultsInUi(2);
        }
    };
    
    final Runnable checkThreadState = new Runnable()
    {
        public void run()
        {
        	CheckThreadState();
        }
    };
            
    private void updateResultsInUi(int type) 
    {
    	switch (type)
    	{
    		case 1: PackAndSend(true); break;
    		case 2: JustSend(); break;
    	}
    }
    
    /**
     * Upload watchdog, first scheduled 30 s after the worker starts. Each round before the counter
     * reaches 20 adds one and schedules another round 30 s later. The rounds at 30, 60 … 630 s see
     * counts 0 to 20, so a worker still marked as running at 630 s is stopped. Once
     * club_thread_stopped_intent clears isThreadStarted, a round does nothing.
     */
    private void CheckThreadState()
    {
    	if (isThreadStarted)
    		if (threadstatecounter == 20)
    		{
    			httpThread.stop();
    			Log.v(TAG, "Thread was stopped by Timer 2");
    		}
    		else
    		{
    			threadstatecounter += 1;
    			timer_checker.schedule(new SndTask(this,2), 1000*30);
    			Log.v(TAG, "threadstatecounter=" + String.valueOf(threadstatecounter) + "; Timer 2 was created");
    		}
    }
	
	/**
	 * Creates ToSend, Sended and BadTracks under the track root plus a per-member folder under
	 * Sended; mkdirs also creates any missing parent folders.
	 */
	private void SetDirectories()
	{
		File dir1 = new File(absulutPath+"ToSend");
		if( !dir1.exists() )
		{
			dir1.mkdirs();
		}
		
		File dir2 = new File(absulutPath+"Sended");
		if( !dir2.exists() )
		{
			dir2.mkdirs();
		}
		
		File dir3 = new File(absulutPath+"BadTracks");
		if( !dir3.exists() )
		{
			dir3.mkdirs();
		}
		
		try
		{
			File dir4 = new File(absulutPath+"Sended/"+ settings.getString("pref_member",""));
			if( !dir4.exists() )
			{
				dir4.mkdirs();
			}
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
	}
	
    /**
     * Handles the actions registered in onStartCommand. It runs on the main thread, so it shares
     * fields with the location callbacks without locking.
     */
    BroadcastReceiver serviceReceiver = new BroadcastReceiver()
	{		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Manual send: logs the start, then packs and uploads like a timed send.
			if (intent.getAction().equals("club_send_intent"))
			{	
				FileOutputStream logStream = filemanager.CreateLogStream();
				filemanager.WriteToLog(logStream, "Тип запуска - вручную. Сервис запущен.\r\n");
				filemanager.CloseLogFile(logStream);
				PackAndSend(true);
			}
			else if (intent.getAction().equals("club_close_intent"))
			{
				StopServiseIntent();
			}
			else if (intent.getAction().equals("club_create_point_intent"))
			{
				CreateAutoPoint();
			}
			else if (intent.getAction().equals("club_point_with_text_intent"))
			{
				String pointname = intent.getStringExtra("NewPointName");
				boolean isphotofile = intent.getBooleanExtra("IsPhotoFile", false);
				CreateNamedPoint(pointname, isphotofile);
			}
			else if (intent.getAction().equals("club_save_pntcoord_intent"))
			{
				SavePointCoordinates();
			}
			else if (intent.getAction().equals("club_thread_stopped_intent"))
			{
				// The upload finished. With no activity running, the counts it would have shown
				// are kept for club_activity_started_intent; the result is appended to the log
				// either way.
				isThreadStarted = false;// переменная флага состояния отправки данных
				
				if (!isActivityEnabled)
				{
					packetValue = intent.getStringExtra("packetcount");
					lastsession = intent.getStringExtra("lastsession");
				}

				// получаем из интента результат сессии отправки
				boolean isSuccessSession = intent.getBooleanExtra("isSuccessSession", false);
				// создаём файл лога
				FileOutputStream logStream = filemanager.CreateLogStream();
				// Добавляем в лог строку о том, что отправка данных прекращена
				filemanager.WriteToLog(logStream, "Упаковка и отправка завершены.\r\nВремя завершения: " + 
						filemanager.GetCurrentTime(":",3) + 
						"\r\nРезультат операции: " + String.valueOf(isSuccessSession) + "\r\n------------------------------\r\n\r\n");
				filemanager.CloseLogFile(logStream);
			}
			else if (intent.getAction().equals("club_activity_started_intent"))
			{
				// The activity came up. Stored upload results are delivered as separate
				// broadcasts, then a full status broadcast follows; the same Intent is reused, so
				// that last one still carries the latest text extra.
				isActivityEnabled = true;
				Intent intenttoactivity = new Intent();
				intenttoactivity.setAction("club_update_activity_intent");
				if (lastsession != null)
				{
					intenttoactivity.putExtra("text", lastsession);
					sendBroadcast(intenttoactivity);
					lastsession = null;
				}
				if (packetValue != null)
				{
					intenttoactivity.putExtra("text", packetValue);
					sendBroadcast(intenttoactivity);
					packetValue = null;
				}
				intenttoactivity.putExtra("color", color);
		        intenttoactivity.putExtra("isenable", 0);
			    intenttoactivity.putExtra("enable", enable);// доступность или не доступность значка трэк
			    Log.i(TAG, String.valueOf(color) + "; " + String.valueOf(enable));
			    intenttoactivity.putExtra("allwaytimeval", settings.getInt("allwaytime", 0));
			    intenttoactivity.putExtra("localwaytimeval", settings.getInt("localwaytime", 0));
			    intenttoactivity.putExtra("distance", 1);
				sendBroadcast(intenttoactivity);
			}
			else if (intent.getAction().equals("club_activity_stoped_intent"))
			{
				// A running worker is told the activity state changed mid-upload.
				isActivityEnabled = false;
				if (isThreadStarted)
				{
					httpThread.setActivityState(isActivityEnabled);
				}
			}
			else if (intent.getAction().equals("show_notification_intent"))
			{
				// Re-shows the notification that matches the fix state: normal icon with a fix,
				// yellow while searching, red after the engine stopped.
				if (has_gps_fix)
				{
					ShowNotification(R.drawable.icon, getText(R.string.notification_gps_read).toString());
				}
				else if (!has_gps_fix && !state_stopped)
				{
					ShowNotification(R.drawable.icon_yellow, getText(R.string.notification_gps_lost).toString());
				}
				else if (state_stopped)
				{
					ShowNotification(R.drawable.icon_red, getText(R.string.notification_gps_off).toString());
				}
			}
		}
	};
	
	private void StopServiseIntent()
	{
		stopSelf();
	}
	
	/**
	 * Starts the worker on archives already in ToSend without packing, with the same start steps
	 * as PackAndSend, including the 30 s watchdog. A call while a worker is running does nothing.
	 */
	public void JustSend()
	{
		if (!isThreadStarted)
		{
			httpThread.setActivityState(isActivityEnabled);// Узнаём состояние формы из-под которой вызвана функция отправки(активность активна или нет)  
			httpThread.start();
			isThreadStarted = true;
			threadstatecounter = 0;
			timer_checker.schedule(new SndTask(this,2), 1000*30);
		}
	}
	
	/**
	 * Ends the current track section, packs it, may start an upload, then opens a new track. The
	 * steps run in this order: close the stream, PackInZip, fall back to a one-point archive or to
	 * existing zips, start the worker if allowed, reopen the stream from lastcoordstr, recreate
	 * the group file, and in timed mode schedule the next timer. With issend false it packs
	 * without uploading or rescheduling.
	 */
	public void PackAndSend(boolean issend)
	{
		Log.v(TAG, "PackAndSend");
		FileOutputStream logStream = filemanager.CreateLogStream();
		filemanager.WriteToLog(logStream, "Упаковка и отправка файла. Начало сессии: " + filemanager.GetCurrentTime(":",3) + "\r\n");
		sendrequest = true;
		Log.v(TAG, "Close stream");
		filemanager.CloseFileStream(coordstream,isUnavailable);
		Log.v(TAG, "Pack begin");
		boolean isZipsToSend = false;
		// PackInZip false means nothing was packed from the track. With a saved point position, a
		// new stream holding just that position is packed so the point ships with a track;
		// otherwise zips already waiting in ToSend are still worth sending.
		if (!filemanager.PackInZip())
		{
			if (savelat != null && savelon != null && !savelat.equals("") && !savelon.equals(""))
			{
				// savelon 37.6 and savelat 55.7 give "37.6,55.7,0\n", the same lon,lat,speed
				// layout that onLocationChanged writes.
				String coordstr=savelon+","+savelat+","+0+"\n";
				Log.v(TAG, "Create Stream");
				coordstream=filemanager.CreateFileStream();
				filemanager.OpenFileSection(coordstream);
				try
				{
					coordstream.write(coordstr.getBytes());
				}
				catch (IOException | NullPointerException e)
				{
					
				}
				if (filemanager.PackInZip())
				{
					isZipsToSend = true;
				}
			}
			else
			{
				File dir = new File(absulutPath+"ToSend");
				try
				{
					// listFiles returns null for a missing folder; the NullPointerException that
					// follows is caught and leaves isZipsToSend false.
					File[] files = dir.listFiles(new FileFilterImpl("zip"));
					if (files.length > 0) isZipsToSend = true;
				}
				catch (NullPointerException e)
				{
					
				}
			}
		}
		else isZipsToSend = true;
		// The saved point position is used up by this pack whichever branch ran.
		savelat = "";
		savelon = "";
		
		// Three conditions: something to send, sending requested, and no worker already running.
		if (isZipsToSend && issend && !isThreadStarted)
		{	
			filemanager.WriteToLog(logStream, "Запуск цикла отправки\r\n");
			filemanager.CloseLogFile(logStream);
			Log.v(TAG, "Send begin");
			httpThread.setActivityState(isActivityEnabled);// Узнаём состояние формы из-под которой вызвана функция отправки(активность активна или нет)
			httpThread.start();
			isThreadStarted = true;
			threadstatecounter = 0;
			timer_checker.schedule(new SndTask(this,2), 1000*30);
		}
		else
		{
			// A running worker is reported only to a running activity; every other case is logged
			// as nothing to send.
			if (isThreadStarted && isActivityEnabled)
			{
				filemanager.WriteToLog(logStream, "Сессия отправки уже была запущена ранее.\r\n");
				Intent intent = new Intent();
		        intent.setAction("club_thread_exist_intent");
		        sendBroadcast(intent);
				Log.v(TAG, "Thread is already running");
			}
			else 
			{
				filemanager.WriteToLog(logStream, "Нет архивов к отправке.\r\n");
				Log.v(TAG, "Nothing to Send");
			}
			
			filemanager.CloseLogFile(logStream);
		}
		
		Log.v(TAG, "Create Stream");
		// A new section starts at once, so fixes after the pack go to a fresh file.
		coordstream = filemanager.CreateFileStream();
		filemanager.OpenFileSection(coordstream);
		
		try
		{
			// lastcoordstr holds the last written line, so the new track begins where the previous
			// one ended and no gap appears between archives. The line counts toward the file size
			// and is then cleared.
			String lst_coords = settings.getString("lastcoordstr", "");
			coordstream.write(lst_coords.getBytes());
			filemanager.CountFileSize(lst_coords);
			settings_editor.putString("lastcoordstr", "");
			settings_editor.commit();
		}
		catch (IOException | NullPointerException e)
		{
			
		}
		
		filemanager.CreateGroupFile(settings.getString("pref_member", ""));
		// Timed mode restarts its one-shot timer from now; Timer.cancel drops any pending task, so
		// a manual send also resets the countdown.
		if (state == 0 && issend)
		{
			if (timer!= null)
			{
				timer.cancel();
			}
			timer = new Timer();
			RunTimer();
		}
		// Fixes buffered in tempcoordstr meanwhile are flushed by the next written fix in
		// onLocationChanged.
		sendrequest=false;
	}
	
	/**
	 * Names the point by the current time and date, joined with '/', at the last known GPS
	 * position; with no last known location, no point is made.
	 */
	private void CreateAutoPoint()
	{
		String name = filemanager.GetCurrentTime(":",2) + "/" + filemanager.GetCurrentDate(":");
		
		if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) return;	// no fix yet, no place for the point
		String lat = String.valueOf(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude());
		String lon = String.valueOf(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude());
		
		CreatePoint(name,"",lat,lon);
	}
	
	/**
	 * Uses the position captured earlier by SavePointCoordinates. A photo point then packs without
	 * uploading, which also clears the saved position; otherwise it is cleared here.
	 */
	private void CreateNamedPoint(String pointname, boolean isphotofile)
	{
		CreatePoint(pointname,"",savelat,savelon);
		if (isphotofile) PackAndSend(false);
		else
		{
			savelat = "";
			savelon = "";
		}
	}
	
	/**
	 * Captures the current position for a named point that comes later; with no last known
	 * location, an earlier capture is kept.
	 */
	private void SavePointCoordinates()
	{
		if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) return;	// no fix yet
		savelat = String.valueOf(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude());
		savelon = String.valueOf(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude());
	}
	
	/**
	 * Appends one comma-separated waypoint line to points.wpt under the track root, writing a
	 * header first if the file does not exist yet, then has the activity show a toast. On
	 * IOException no point is written and no toast is shown.
	 */
	private void CreatePoint(String pointname, String point_descr, String lat, String lon)
	{
		String fileheader = "";
		File f = new File(absulutPath+"points.wpt");
		if (!f.exists())
		{
			try
			{
				openFileOutput("points.wpt", MODE_PRIVATE).close();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			fileheader = "OziExplorer Waypoint File Version 1.1\nWGS 84\nReserved 2\nmagellan\n";
		}
		try
		{
			FileOutputStream pointsstream=new FileOutputStream(f,true);
			// Fields are comma-separated, so commas in the name become spaces: "a,b" becomes "a
			// b".
			if (pointname.contains(","))
		    {
				pointname = pointname.replaceAll(",", " ");
		    }
		    
			Date myDate=new Date();
			Calendar c = Calendar.getInstance();
		    long epoch = System.currentTimeMillis();   
		    TimeZone tz = c.getTimeZone();  
		    // Zone offset in whole hours, turned into seconds: 10 800 000 ms gives 3 h and 10 800
		    // s. Integer division drops part hours, so 19 800 000 ms gives 18 000 s.
		    int ofset=tz.getOffset(epoch)/1000/60/60*3600;
			// Local Unix seconds plus a fixed constant equal to exactly 25 570 days; dividing by
			// 86 400 then gives a day count whose fraction is the time of day.
			long summ=myDate.getTime()/1000+ofset+2209248000L;
			double time= (double)summ/86400;
			
			// point_descr fills the description field; the other fields are fixed values.
			String pointstring = "-1,"  + pointname + "," + lat + "," + lon + "," + String.valueOf(time) + ", 2, 1, 3, 0, 65535," + point_descr + ", 0, 0, 0, -777, 6, 0,17,0,10.0,2,,,\n";
			if (!"".equals(fileheader)) pointstring = fileheader + pointstring;
			pointsstream.write(pointstring.getBytes());
			pointsstream.flush();
			pointsstream.close();
			Intent intent = new Intent();
    		intent.setAction("club_update_activity_intent");
    		intent.putExtra("text", "Точка: " + pointname + " создана");
    		intent.putExtra("toast", true);
    		sendBroadcast(intent);
			Log.v(TAG, "Point " + pointname + " created");
		}
		catch (IOException e)
		{
			
		}
	}
	
	/**
	 * Posts or replaces the single notification with id Constants.NOTIFICATION; FLAG_NO_CLEAR
	 * stops it being cleared by the user, and tapping it opens the main activity. Nothing is
	 * posted before mNM is set in onStartCommand.
	 */
	private void ShowNotification(int icon, String text)
	{
		if (mNM != null)
		{
			// Set the icon, scrolling text and timestamp
			Notification notification = new Notification(icon, getText(R.string.app_name), System.currentTimeMillis());

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, ValraNor.class), 0);
			
			notification.flags = Notification.FLAG_NO_CLEAR;
			// Set the info for the views that show in the notification panel.
			notification.setLatestEventInfo(this, getText(R.string.app_name), text, contentIntent);
			mNM.notify(Constants.NOTIFICATION, notification);
		}
	}
	
	/**
	 * Adds one to allwaytime and localwaytime every 60 s, the first time after 60 s, so both count
	 * minutes. It runs on the Timer thread, commits the preferences itself and sends the new
	 * values when the activity is up.
	 */
	private void StartWayTimeTimer()
	{
		StopWayTimeTimer();	// a second start command replaces the running counter
		waytimecounter = new Timer();
		waytimecounter.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				int allwaytime = settings.getInt("allwaytime", 0);
		    	allwaytime++;
		    	settings_editor.putInt("allwaytime", allwaytime);
		    	int localwaytime = settings.getInt("localwaytime", 0);
		    	localwaytime++;
		    	settings_editor.putInt("localwaytime", localwaytime);
		    	settings_editor.commit();
		    	if (isActivityEnabled)
		    	{
		    		Intent intent_activity = new Intent();
		    		intent_activity.setAction("club_update_activity_intent");
		    		intent_activity.putExtra("allwaytimeval", allwaytime);
		    		intent_activity.putExtra("localwaytimeval", localwaytime);
		    		sendBroadcast(intent_activity);
		    	}
			}
		}, 1000*60, 1000*60);
	}
	
	/**
	 * Cancels the ticker if there is one; it is safe to call when none is running.
	 */
	private void StopWayTimeTimer()
	{
		if (waytimecounter != null)
		{
			waytimecounter.cancel();
			waytimecounter = null;
		}
	}
	
	/**
	 * Core per-fix path: round the fix, measure the distance from the previous one, run the
	 * speed-zone logic, then write, buffer or drop the line, check the send triggers and update
	 * the distance totals. A line is written only when the built-up distance reaches prorezhivanie
	 * or for the first fix, and only while a fix is available and no pack is running.
	 */
	@Override
	public void onLocationChanged(Location loc)
	{
		if (loc != null)
	    {
			Log.v(TAG, "Location is enabled");
			// External receivers send no GpsStatus events, so the first fix of the session marks
			// recording available and opens a section.
			if (settings.getBoolean("pref_external_gps", false))
			{
				if (firststart == true)
				{
					color = R.drawable.startbtngreen;
					if (isUnavailable)
					{
						filemanager.OpenFileSection(coordstream);
					}
					isUnavailable = false;
					enable = true;
					UpdateActivity();
					if (settings.getBoolean("pref_notification_icon", false))
					{
						ShowNotification(R.drawable.icon, "Запись трека");
					}
				}
			}
			// Timestamps the fix for the 20 s freshness test in the status listener.
			last_location_millis = SystemClock.elapsedRealtime();
			last_location = loc;
			double shortlat = 0;
			double shortlon = 0;
			try
			{
				// Four decimals rounded away from zero; new BigDecimal(NaN) throws
				// NumberFormatException, which leaves 0 so the fix is rejected below.
				shortlat=new BigDecimal(loc.getLatitude()).setScale(4, RoundingMode.UP).doubleValue();  
			}
			catch (java.lang.NumberFormatException e)
			{
				Log.e(TAG, "Location lat NumberFormatException");
				e.printStackTrace();
			}
			
			try
			{
				shortlon=new BigDecimal(loc.getLongitude()).setScale(4, RoundingMode.UP).doubleValue(); 
			}
			catch (java.lang.NumberFormatException e)
			{
				Log.e(TAG, "Location lon NumberFormatException");
				e.printStackTrace();
			}
			
			// Rejects coordinates that are exactly zero or out of range. Zero is also the value
			// left after a failed conversion, so a rounded position on the equator or the prime
			// meridian is dropped too.
			if ((shortlat != 0) && (shortlon != 0) && shortlat >= -90
    				&& shortlat <=90 && shortlon >= -180 && shortlon <=180)
    		{
	    		String lat = String.valueOf(shortlat);
				String lon = String.valueOf(shortlon);
				double shortspd = 0;
				int shortspd_in_km = 0;
				try
				{
					double speed = loc.getSpeed();
					// m/s to knots and km/h: 10 m/s gives 19.455… knots, rounded up to 19.46, and
					// 36 km/h; 10.1 m/s gives 36.36 km/h, rounded up to 37.
					double spd_in_knots = speed / 0.514;
					shortspd = new BigDecimal(spd_in_knots).setScale(2, RoundingMode.UP).doubleValue();
					double spd_in_km = speed * 3.6;
					shortspd_in_km = new BigDecimal(spd_in_km).setScale(0, RoundingMode.UP).intValue();
				}
				catch (java.lang.NumberFormatException e)
				{
					Log.e(TAG, "Location lon NumberFormatException");
					e.printStackTrace();
				}
				
				String spd = String.valueOf(shortspd);
				// Track line in lon,lat,knots order, e.g. "37.6177,55.7559,19.46\n".
				String coordstr = lon + "," + lat + "," + spd + "\n";
	    		Log.v(TAG, coordstr);
	    		// No previous point, at session start or after a fix loss: measuring starts here,
	    		// so this distance is 0.
	    		if (oldlat==0.0 && oldlon==0.0)
	    		{
	    			oldlat=shortlat;
	    			oldlon=shortlon;
	    		}
	    			
	    		float[] results = {0.0f};
	    		int localdistance = 0;
	    		try
	    		{
	    			Location.distanceBetween(shortlat, shortlon, oldlat, oldlon, results);
	    			// Metres rounded up, so 12.3 m counts as 13 and any movement counts at least
	    			// 1.
	    			localdistance = new BigDecimal(results[0]).setScale(0, RoundingMode.UP).intValue();
	    		}
	    		catch (java.lang.IllegalArgumentException e)
	    		{
	    			localdistance = 0;
	    		}
	    		
	    		// Speed zones: while km/h is at or above pref_speed_value, distance builds up in
	    		// speed_control_distance. Once that reaches pref_control_distance_value, a start
	    		// point is written once; when speed falls below the limit, a stop point with the
	    		// zone length closes the zone.
	    		if (settings.getBoolean("pref_speed_control", false))
	    		{
	    			int speed_control_value = 0;
					try
					{
						// -1 when unset, which fails the > 0 test and turns the check off.
						speed_control_value = settings.getInt("pref_speed_value", -1);
					}
					catch (NumberFormatException e)
					{
						speed_control_value = 0;
					}
					
					if (speed_control_value > 0 && shortspd_in_km >= speed_control_value)
					{
						int speed_control_distance = 0;
						try
						{
							speed_control_distance = settings.getInt("speed_control_distance", 0);
						}
						catch (NumberFormatException e)
						{
							speed_control_distance = 0;
						}
						
						// The first fast fix only stores 1 as a marker that a zone began; distance
						// is added from the next fix on, so the zone length includes that one
						// metre.
						if (speed_control_distance == 0)
						{
							Log.i(TAG, "speed_control_distance first fix");
							settings_editor.putInt("speed_control_distance", 1);
							settings_editor.commit();
						}
						else
						{
							speed_control_distance = speed_control_distance + localdistance;
							Log.i(TAG, "speed_control_distance = " + String.valueOf(speed_control_distance));
							settings_editor.putInt("speed_control_distance", speed_control_distance);
							settings_editor.commit();
							
							int pref_control_distance_value = -1;
							try
							{
								pref_control_distance_value = settings.getInt("pref_control_distance_value", -1);
							}
							catch (NumberFormatException e)
							{
								pref_control_distance_value = -1;
							}
							if (pref_control_distance_value > 0)
							{
								if (speed_control_distance >= pref_control_distance_value)
								{
									// speed_violation keeps the start point from being written
									// again on every later fast fix.
									if (!settings.getBoolean("speed_violation", false))
									{
										CreatePoint(getString(R.string.speed_control_alert_start),
												getString(R.string.icon_60_on) + "|",
												lat, lon);
										settings_editor.putBoolean("speed_violation", true);
										settings_editor.commit();
									}
								}
							}
						}
					}
					else
					{
						// Back under the limit: a flagged zone is closed with its length in km,
						// rounded up to two places, so 1 234 m gives 1.234 and then 1.24.
						if (settings.getBoolean("speed_violation", false))
						{
							String violation_distance = "n/a";
							try
							{
								// A local variable that shadows the distance field; the field is
								// not changed here.
								int distance = settings.getInt("speed_control_distance", 0);
								double km_distance = distance / 1000.0;
								double short_km_distance = BigDecimal.valueOf(km_distance).setScale(2, RoundingMode.UP).doubleValue();
								violation_distance = String.valueOf(short_km_distance);
							}
							catch (NumberFormatException e)
							{
								
							}
							CreatePoint(getString(R.string.speed_control_alert_stop) + " " + violation_distance + " " + getString(R.string.km),
									getString(R.string.icon_60_off) + "|",
									lat, lon);
							settings_editor.putBoolean("speed_violation", false);
							settings_editor.commit();
						}
						// Reset whether or not a zone was flagged, so a short burst over the limit
						// that never reached the threshold is forgotten.
						settings_editor.putInt("speed_control_distance", 0);//сброс счётчика пробега в зоне контроля скорости
    					settings_editor.commit();
					}
	    		}
	    		// The previous point moves on every accepted fix, written or not, while distance
	    		// keeps building up until the next write.
	    		oldlat=shortlat;// переписывание последней полученной координаты на предыдущую, для сравнения с новой
	    		oldlon=shortlon;// последней полученной координаты
    			distance += localdistance;
    		
    			// No writing while packing or without a fix: during packing with a fix the line
    			// goes to tempcoordstr, and without a fix it is dropped.
    			if (sendrequest || isUnavailable)
    			{
    				if (isUnavailable == false)
    				{
    					String getting_coord = settings.getString("tempcoordstr", "");
    					getting_coord = getting_coord + coordstr;
    					settings_editor.putString("tempcoordstr", getting_coord);
    					settings_editor.commit();
    					Log.v(TAG, "tempstr: " + getting_coord);
    				}
    			}
    			else
    			{
    				// Thinning: with prorezhivanie 5 and fixes 2 m apart, distance runs 2, 4, 6,
    				// so the third fix is written and distance restarts at 0.
    				if ((distance >= prorezhivanie)||(firststart == true))
    				{
    					
    					// Buffered lines go first to keep the track in time order; the buffer is
    					// cleared only after a successful write.
    					String settings_temp_coord_str = settings.getString("tempcoordstr", "");
    					if (!"".equalsIgnoreCase(settings_temp_coord_str))
    					{
    						try
    						{
    							coordstream.write(settings_temp_coord_str.getBytes());
    							coordstream.flush();
    							filemanager.CountFileSize(settings_temp_coord_str);
    							settings_editor.putString("tempcoordstr", "");
    		    				settings_editor.commit();
    						}
    						catch (NullPointerException e)
    						{
    							Log.e(TAG, "NullPointerException coordstream.write(settings_temp_coord_str.getBytes());");
    						}
    						catch (IOException e)
    						{
    							Log.e(TAG, "IOException coordstream.write(settings_temp_coord_str.getBytes());");
    						}
    					}
    					
    					try
						{
							// If the stream is missing or fails, the line is appended to
							// tempcoordstr to be written later rather than lost.
							coordstream.write(coordstr.getBytes());
							coordstream.flush();
						}
						catch (NullPointerException e)
						{
							Log.e(TAG, "NullPointerException coordstream.write(coordstr.getBytes());");
							String getting_coord = settings.getString("tempcoordstr", "");
	    					getting_coord = getting_coord + coordstr;
	    					settings_editor.putString("tempcoordstr", getting_coord);
	    					settings_editor.commit();
	    					Log.v(TAG, "tempstr: " + getting_coord);
						}
						catch (IOException e)
						{
							Log.e(TAG, "IOException coordstream.write(coordstr.getBytes());");
							String getting_coord = settings.getString("tempcoordstr", "");
	    					getting_coord = getting_coord + coordstr;
	    					settings_editor.putString("tempcoordstr", getting_coord);
	    					settings_editor.commit();
	    					Log.v(TAG, "tempstr: " + getting_coord);
						}
						
    					// Kept as the seam point for the next track that PackAndSend opens.
    					settings_editor.putString("lastcoordstr", coordstr);
    					settings_editor.commit();
    					
    					// Size mode checks only on every 51st written fix: iterations climbs from
    					// 0 to 50, then the check runs and the counter restarts at 0.
    					if (isFileSizeCount)
    					{
    						int iterations = settings.getInt("iterations", 0);
    						if (iterations >= 50)
    						{
    							settings_editor.putInt("iterations", 0);
    							settings_editor.commit();
    							if (!isThreadStarted)
    							{
	    							// In this mode pref_send_interval is the size limit in KiB, so
	    							// "30" gives 30 720 bytes.
	    							int pref_bytes = Integer.parseInt(settings.getString("pref_send_interval", "30"))*1024;
	    							long summ_zips_length_in_folder = 0;
	    							File dir = new File(absulutPath+"ToSend");
	    				    		File[] zip_files = dir.listFiles(new FileFilterImpl("zip"));
	    				    		if (zip_files != null && zip_files.length > 0)
	    				    		{
	    				    			for (File f: zip_files)
	    				    			{
	    				    				summ_zips_length_in_folder = summ_zips_length_in_folder + f.length();
	    				    			}
	    				    		}
	    				    		Log.i(TAG, "summ_zips_length_in_folder = " + String.valueOf(summ_zips_length_in_folder));
	    				    		// Archives already waiting reach the limit, so they are
	    				    		// uploaded without packing the live track.
	    				    		if (summ_zips_length_in_folder >= pref_bytes)
	    				    		{
	    				    			Log.i(TAG, "Send without pack");
	    				    			mHandler.post(send_without_pack);
	    				    		}
	    				    		else
	    				    		{
	    				    			// Otherwise a trial zip of the live track and points file
	    				    			// estimates what packing would add.
	    				    			Log.i(TAG, "Check track file");
	    				    			Compress c = new Compress();
	    				    			String[] files = new String[2];
	    				    			files[0] = absulutPath+"track.kml";
	    				    			File fpoints = new File(absulutPath+"points.wpt");
	    				    			if (fpoints.exists()) files[1] = absulutPath + fpoints.getName();
	    				    			String zipName = absulutPath+"check.zip";
	    				    			c.SetFileNames(files, zipName);
	    				    			if (c.zip())
	    				    			{
	    				    				Log.i(TAG, "zipped");
	    				    				File zip_file = new File(absulutPath+"check.zip");
	    				    				long zip_size = zip_file.length();
	    				    				Log.i(TAG, "zip size is " + String.valueOf(zip_size));
	    				    				// Sends once within 10% of the limit: with 30 720
	    				    				// bytes, percent is 3 072 and the trigger is 27 648
	    				    				// bytes.
	    				    				int percent = (pref_bytes * 10) / 100;
	    				    				Log.i(TAG, "10% from " + String.valueOf(pref_bytes) + " is " + String.valueOf(percent));
	    				    				long size = zip_size + summ_zips_length_in_folder;
	    				    				Log.i(TAG, "size = " + String.valueOf(size));
					    					if (size >= pref_bytes - percent)
					    					{
					    						Log.v(TAG, "Location Handler post");
					    						settings_editor.putInt("file_size", 0);
				    							settings_editor.commit();
					    						mHandler.post(mUpdateResults);
					    					}
					    					// The trial archive is deleted whether or not a send
					    					// was triggered.
					    					if (zip_file.exists())
					    					{
					    						if (zip_file.delete())
					    						{
					    							Log.e(TAG, "file " + zip_file.getPath() + "was delete");
					    						}
					    						else
					    						{
					    							Log.e(TAG, "file " + zip_file.getPath() + "was not delete");
					    						}
					    					}
	    				    			}
	    				    		}
    							}
    						}
    						else
    						{
    							iterations++;
    							settings_editor.putInt("iterations", iterations);
    							settings_editor.commit();
    						}
    					}
    					if (isMetresCount)
    					{
    						// distance holds the metres since the last write, so countermetres
    						// sums the path between written fixes; with pref_send_interval "500" a
    						// send is posted once it reaches 500, and the counter restarts at 0.
    						countermetres += distance;
    						Log.v(TAG, "Count Metres: " + String.valueOf(countermetres));
    						if (countermetres >= Integer.parseInt(settings.getString("pref_send_interval", "50")))
    						{
    							Log.v(TAG, "Handler post");
    							countermetres = 0;
    							mHandler.post(mUpdateResults);
    						}
    					}
    					// Reset only after a write, so buffered or dropped fixes keep adding to
    					// distance.
    					distance=0;
    					if (firststart == true)
    					{
    						firststart=false;
    					}
    				}
    			}
    			// With an external receiver the totals do not grow while recording is unavailable;
    			// with the built-in receiver every accepted fix adds to them.
    			boolean update_activity = true;
    			if (settings.getBoolean("pref_external_gps", false))
    			{
    				if (isUnavailable)
    				{
    					update_activity = false;
    				}
    			}
    			if (update_activity)
    			{
    				// allwaydistance spans sessions; localwaydistance was zeroed at start.
    				int allway = settings.getInt("allwaydistance", 0);
    				int localway = settings.getInt("localwaydistance", 0);
    				allway = allway + localdistance;
    				localway = localway + localdistance;
    				settings_editor.putInt("allwaydistance", allway);
    				settings_editor.putInt("localwaydistance", localway);
    				settings_editor.commit();
    				if (isActivityEnabled)
    				{
    					Intent intent = new Intent();
        				intent.setAction("club_update_activity_intent");
        				intent.putExtra("id", R.id.tbl_speed);
                        intent.putExtra("text", String.valueOf(shortspd_in_km));
                        intent.putExtra("distance", localdistance);
        				sendBroadcast(intent);
    				}
    				else
					{
						// With no activity running only the stored colour and flag change; they
						// are sent on club_activity_started_intent.
						color = R.drawable.startbtngreen;
			    		enable = true;
					}
    			}
    		}
    	}
    	else
    	{
    		Log.v(TAG, "Location null");
    	}
	}

	/**
	 * Provider switched off: the activity shows red and the previous point is forgotten so
	 * distance starts again; with no activity running nothing changes.
	 */
	@Override
	public void onProviderDisabled(String provider)
	{
		if (isActivityEnabled)
		{
			Intent intent=new Intent();
			intent.setAction("club_update_activity_intent");
			intent.putExtra("color", R.drawable.startbtnred);
			sendBroadcast(intent);
			oldlat = 0.0;
			oldlon = 0.0;
		}
	}
	
	/**
	 * Provider switched back on: the activity shows green; the recording state waits for the next
	 * fix or status event.
	 */
	@Override
	public void onProviderEnabled(String provider)
	{
		if (isActivityEnabled)
		{
			Intent intent=new Intent();
			intent.setAction("club_update_activity_intent");
			intent.putExtra("color", R.drawable.startbtngreen);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Used only with an external receiver, where provider status stands in for GpsStatus events.
	 * OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE close an open section and zero the previous
	 * point, AVAILABLE opens a section, and a running activity then gets the colour and flag.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		Log.i(TAG, "onStatusChanged");
		if (settings.getBoolean("pref_external_gps", false))
		{
			Intent intent=new Intent();
			intent.setAction("club_update_activity_intent");
			Log.i(TAG, "onStatusChanged");
			if (status==LocationProvider.OUT_OF_SERVICE)
			{//если за приделами сервиса
				color = R.drawable.startbtnred;
				if (isUnavailable == false)
		 		{
					filemanager.CloseFileSection(coordstream);
					if (settings.getBoolean("pref_notification_icon", false))
					{
						ShowNotification(R.drawable.icon_red, "Потеряна связь с устройством");
					}
		 		}
		 		isUnavailable = true;
		 		enable = false;
		    	oldlat=0.0;
		 		oldlon=0.0;
		 		Log.v(TAG, "OUT_OF_SERVICE");
			}
		
			if (status==LocationProvider.TEMPORARILY_UNAVAILABLE)
			{//если сервис временно недоступен
				color = R.drawable.startbtnyellow;
				if (isUnavailable == false)
		 		{
					filemanager.CloseFileSection(coordstream);
					if (settings.getBoolean("pref_notification_icon", false))
					{
						ShowNotification(R.drawable.icon_yellow, "Потерян сигнал GPS");
					}
		 		}
				isUnavailable = true;
				enable = false;
		    	oldlat=0.0;
		 		oldlon=0.0;
				Log.v(TAG, "TEMPORARILY_UNAVAILABLE");
			}
		
			if (status==LocationProvider.AVAILABLE)
			{//если сервис доступен
				color = R.drawable.startbtngreen;
				if (isUnavailable == true)
		 		{
		 			filemanager.OpenFileSection(coordstream);
		 			if (settings.getBoolean("pref_notification_icon", false))
					{
		 				ShowNotification(R.drawable.icon, "Чтение координат");
					}
		 		}
		 		isUnavailable = false;
		 		enable = true;
				Log.v(TAG, "AVAILABLE");
			}
			
			if (isActivityEnabled)
			{
				Log.i("GPSService", "onStatusChanged; send intent");
				intent.putExtra("color", color);
		 		intent.putExtra("isenable", 0);
		 		intent.putExtra("enable", enable);
				sendBroadcast(intent);
			}
		}
	}
}
