package com.renlenix.aag.artfetcher.autofetcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renlenix.aag.util.LogUtil;

/**
 * Receiver that starts the artwork grabber when the media scanner has finished.
 */
public class OnScanReceiver extends BroadcastReceiver {
	
	private static final String TAG = OnScanReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// If the media scan has finished and auto-lookup is enabled, kick off the artwork grabber.
		if (intent.getAction() != null) {
        	// A null action is ignored. auto lookup defaults to false, so scans trigger nothing
        	// until it is enabled.
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        	boolean autoLookup = prefs.getBoolean("preference_auto_lookup", false);
        	if (autoLookup && intent.getAction().equals("android.intent.action.MEDIA_SCANNER_FINISHED")) {
        		LogUtil.i(TAG, "Scan Received");
				Intent i = new Intent(context, GrabNewArtworkService.class);
				// Scans and the alarm start the same service, and its running flag keeps
				// overlapping starts to one scan.
				context.startService(i);
			}
        }
	}
}
