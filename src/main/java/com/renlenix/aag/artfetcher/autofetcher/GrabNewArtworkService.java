package com.renlenix.aag.artfetcher.autofetcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.renlenix.aag.artfetcher.AlbumQueue;
import com.renlenix.aag.artfetcher.AlbumUtils;
import com.renlenix.aag.artfetcher.ArtworkFetcherService;
import com.renlenix.aag.artfetcher.ArtworkManager;
import com.renlenix.aag.model.Album;
import com.renlenix.aag.util.LogUtil;

import java.io.IOException;
import java.util.List;

/**
 * Queues device albums that have no cached artwork and are not yet recorded as processed, then
 * starts ArtworkFetcherService.
 */
public class GrabNewArtworkService extends Service {
	
	private static final String TAG = GrabNewArtworkService.class.getName();
	
	private static boolean running = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    @Override
    public void onCreate() {
    	LogUtil.i(TAG, "onCreate()");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	LogUtil.i(TAG, "onStartCommand()");
    	
    	// running is static and cleared only in the worker's finally. While a scan is in progress,
    	// further start requests spawn no second thread.
    	if (!running) {
    		
    		running = true;
    		new SpawnNewGrabThread().start();
    	}
       
    	// Don't restart this service if it gets killed
    	return START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
    	LogUtil.i(TAG, "onDestroy()");
    }
    
	private class SpawnNewGrabThread extends Thread {
		@Override
		public void run() {
			
	        PowerManager pm = (PowerManager) GrabNewArtworkService.this.getSystemService(Context.POWER_SERVICE);
	        PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    		
	        // Acquire lock incase device goes to sleep.
	        wakelock.acquire();
	        
	        try {
	        	
	        	// Check for new album art
		    	LogUtil.i(TAG, "New grabber thread!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	    		
	        	// We need the album ids for all processed album ids. We use a CSV to do this
	    		Context c = GrabNewArtworkService.this.getApplicationContext();
	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
	    		// Processed ids form one comma-separated string that starts with a comma. An id
	    		// counts as processed when the string, closed by a comma, contains it wrapped in
	    		// commas, so id 3 does not match inside 13 or 31.
	    		String albumIdsString = prefs.getString("preference_processed_albumids", ",");
	    		
	    		// Grab all albums using the context of this app.
		    	List<Album> albums = AlbumUtils.getAlbums(c);
		    	for (Album album : albums) {
		    		//Check if this album has already been processed
		    		boolean alreadyProcessed = (albumIdsString + ",").contains("," + album.getId() + ",");
		    		if (!alreadyProcessed) {
						// Do a cache check.
						// If the thumbnail image is available, it's a sign that the large one is available too.
						Bitmap bmp = ArtworkManager.getArtworkQuick(c, album.getId(), 5, 5);
						if (bmp == null) {
							// Make sure the album has not been added to the queue then add it.
			    			if (!AlbumQueue.contains(album.getId())) {
			    				LogUtil.i(TAG, "Added album to queue: " + album.getId() + " : " + album.getArtist() + " : " + album.getName() + " : " + toString());
			    				AlbumQueue.addToQueue(album);
			    				
			    				// New album added to the queue so add the album id to CSV
			    				albumIdsString += ("," + album.getId());
			    				SharedPreferences.Editor editor = prefs.edit();
			    				editor.putString("preference_processed_albumids", albumIdsString);
			    				// commit writes synchronously for each album, so ids recorded
			    				// before a later failure are kept. The write blocks only this
			    				// worker thread.
			    				editor.commit();
			    			}
						}else {
							// No need the recycle the bitmap but we do it anyways.
	    					bmp.recycle();
	    	            }
	    				
		    		}
		    	}

		    	// If there is an album queued, execute the service.
		    	if (AlbumQueue.count() > 0) {
		    		// Start Service
					Intent i = new Intent(GrabNewArtworkService.this.getApplicationContext(), ArtworkFetcherService.class);
					// This runs whenever the queue holds anything, including albums queued before
					// this pass.
					GrabNewArtworkService.this.startService(i);
		    	}				
			}
			catch (IOException e) {
				// A failed album listing ends the pass without a retry. finally still releases the
				// lock and clears running.
				LogUtil.i(TAG, "Unable to fetch list of albums. SDCard probably not present?");
			}
			finally {
				wakelock.release();
				// Cleared last so a new start request can begin another scan.
				running = false;
			}
		}
	}
}
