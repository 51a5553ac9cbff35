/*
 * Responds to the repeating alarm broadcast by starting GrabNewArtworkService from a background
 * thread. onReceive stores the received context in a field that the inner task reads, so the field
 * is set before the thread starts. The task holds a partial wake lock only around the startService
 * call.
 */
package com.renlenix.aag.artfetcher.autofetcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renlenix.aag.util.LogUtil;

/**
 * Alarm receiver that starts the artwork grabber service.
 */
public class AlarmReceiver extends BroadcastReceiver {
	
	private static final String TAG = AlarmReceiver.class.getName();

	private Context context;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		
		LogUtil.i(TAG, "AlarmReceiver called");
		this.context = context;
		new Thread(new AlarmReceiverTask()).start();
    }
	
	/**
	 * Thread to run alarm.
	 */
	private class AlarmReceiverTask implements Runnable {

		@Override
		public void run() {
			
	        PowerManager pm = (PowerManager) AlarmReceiver.this.context.getSystemService(Context.POWER_SERVICE);
	        // A partial wake lock keeps the CPU running while the screen may stay off; the class
	        // name serves both as log tag and as the lock's tag.
	        PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
	        
	        // Acquire lock incase device goes to sleep.
	        LogUtil.i(TAG, "Aquiring wakelock for " + TAG);
	        wakelock.acquire();
	    		
			try {
				Intent i = new Intent(AlarmReceiver.this.context, GrabNewArtworkService.class);
				AlarmReceiver.this.context.startService(i);
			}
			finally {
				// Released in finally so the lock is dropped even when startService throws.
				wakelock.release();
			}
		}
		
	}
}
