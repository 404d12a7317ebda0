/*
 * Acts as a watchdog: on each alarm broadcast it restarts GPSService if ActivityManager no longer
 * lists it as running, then schedules the next broadcast to itself 60 seconds later. The chain
 * continues only while the "not_restart" preference is false; once that preference is true,
 * onReceive sets no new alarm and the checks stop.
 */
package com.valranor.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class Receiver_ServiceChecker extends BroadcastReceiver {

	private static final String Tag = "ValraNor_Receiver_ServiceChecker";

	@Override
	public void onReceive(Context context, Intent intent) {

	    Log.i(Tag, "Alarm");

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);						
		boolean not_restart = settings.getBoolean("not_restart", false);				
		
		//если не отключен рестарт сервиса
		if (!not_restart)
		{
			Log.i(Tag, "Check Service");
			
			//если по каким-то причинам вдруг сервис остановился и не был закрыт через стоп
	    	boolean b_service_run = ServiceManagerImpl.isServiceRunning(context, "com.valranor.app", "com.valranor.app.GPSService");
	    	
	    	if(!b_service_run)
	    	{
	    		Log.i(Tag, "Service was not running. Start.");
	    		
		        //запускаем сервис через 10 секунд
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);			
				// FLAG_UPDATE_CURRENT reuses one pending service intent, so repeated checks
				// replace the scheduled start rather than adding more. The start fires 10 seconds
				// from now, and RTC_WAKEUP wakes the device for it.
				PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, GPSService.class), PendingIntent.FLAG_UPDATE_CURRENT);	
				
				Calendar time = Calendar.getInstance();
				time.setTimeInMillis(System.currentTimeMillis());
				time.add(Calendar.SECOND, 10); 
				am.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pi);
	    	}
	    	
			Log.i(Tag, "Set restart myself");
		    
			//запускаем себя по таймауту
	        AlarmManager check_state = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        
			Intent intent_check = new Intent(context, Receiver_ServiceChecker.class);
				
			// Cancelling the matching pending broadcast before setting the new one leaves one
			// outstanding check alarm per cycle, even if an earlier alarm is still pending.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent_check, PendingIntent.FLAG_CANCEL_CURRENT);
			check_state.cancel(pendingIntent);
			
			int alarm_time= 60;
			
			Log.i(Tag, "alarm_time = " + String.valueOf(alarm_time));
			
	        //ставим будильник
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(System.currentTimeMillis());
			time.add(Calendar.SECOND, alarm_time); 
			check_state.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
		}
	}
	
}
