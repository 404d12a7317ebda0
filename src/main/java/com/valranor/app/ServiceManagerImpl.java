/*
 * Reports whether a service with the given package and class name appears among the services
 * ActivityManager lists as running.
 */
package com.valranor.app;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class ServiceManagerImpl{

	private static final String Tag = "ValraNor_ServiceManager";

	public static boolean isServiceRunning(Context context, String spackage, String servicename) {

		Log.i(Tag, "Checking if service is running");
		
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service. The scan stops at the first entry
		// matching both package and class name, and an empty list gives false.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		
		boolean isServiceFound = false;
		
		for (int i1 = 0; i1 < services.size(); i1++) 
		{
			if (spackage.equals(services.get(i1).service.getPackageName()))
			{
				if (servicename.equals(services.get(i1).service.getClassName())) 
				{
					isServiceFound = true;
					break;
				}
			}
		}
		
		Log.i(Tag, "Service was"+(isServiceFound ? "" : " not")+" running");
		
		return isServiceFound;
	}
	
}
