/*
 * Runs when the receiver gets a broadcast and reads the default shared preference "pref_auto",
 * which counts as false when unset. Only when it is true does it clear the "not_restart" flag and
 * schedule GPSService to start 30 seconds later through an alarm.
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

public class BootUpReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.i("ValraNor_BootUpReceiver", "onReceive");

    // Проверить свойство автозапуска
    boolean autoStart = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_auto", false);
    if (autoStart) {
      Log.i("ValraNor_BootUpReceiver", "Auto start");
      // Сбросить признак принудительного завершения
      SharedPreferences.Editor settings_editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      settings_editor.putBoolean("not_restart", false);
      // commit() writes synchronously, so the cleared flag is stored before the alarm is set and
      // before the service can start and read it.
      settings_editor.commit();
      // Стартовать службу GPS по таймеру
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      Intent gpsIntent = new Intent(context, GPSService.class);
      // With request code 0 and FLAG_UPDATE_CURRENT, repeated broadcasts reuse one PendingIntent,
      // so alarm.set replaces any earlier pending start instead of adding another.
      PendingIntent pintent = PendingIntent.getService(context, 0, gpsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      Calendar cal = Calendar.getInstance();    // получить текущий календарь
      cal.setTimeInMillis(System.currentTimeMillis());        // взять текущее время
      // Стартовать через 30 сек
      cal.add(Calendar.SECOND, 30);
      // RTC_WAKEUP uses wall-clock time and wakes the device, so a broadcast at 12:00:00 starts
      // the service at 12:00:30 even while the device sleeps.
      alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pintent);
    }
  }
}
