package com.renlenix.aag.artfetcher.autofetcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.renlenix.aag.util.LogUtil;

/**
 * Schedules the daily broadcast to AlarmReceiver. State is kept in static fields, so it lasts only
 * as long as the process does.
 */
public class Alarm {
	
	private static final String TAG = Alarm.class.getName();
	
	private static boolean started = false;
	
	private static PendingIntent pendingIntent;
	
    public static void startAlarm(Context context) {
    	
    	// Calls made while started is true are ignored. started resets to false in a new process.
    	if (!started) {
    		
    		LogUtil.i(TAG, "Starting Alarn");

    		Intent intent = new Intent(context, AlarmReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            
            // Fire roughly once a day, without waking the device up.
    		
            long triggerAtTime = SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY;
    		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first run is one day from now. ELAPSED_REALTIME does not wake a sleeping device.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, AlarmManager.INTERVAL_DAY, pendingIntent);
    		
    		started = true;
    	}
    }
    
    public static void stopAlarm(Context context) {
    	
    	// A new process starts with started false while the alarm set by an earlier one may still
    	// be registered: its PendingIntent is looked up again so that it can be cancelled.
    	if (!started) {
    		pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
    		started = pendingIntent != null;
    	}
    	if (started) {
    		
    		LogUtil.i(TAG, "Stopping Alarm");
    		
    		started = false;
        	
    		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancels the PendingIntent kept by startAlarm or found again above. When no alarm is
            // registered, nothing is cancelled.
            alarmManager.cancel(pendingIntent);
        }
    } 

}
