/*
 * Drains the shared AlbumQueue on one background thread started when the service is created. Each
 * popped album is recorded as processed in preferences, shown in a progress notification, and
 * looked up on Last.fm and then MusicBrainz; any bitmap found is written through ArtworkManager,
 * and every registered Handler receives the album. A partial wake lock covers the whole pass and
 * is released in a finally block together with the completion notification, after which the
 * service stops itself. Handlers sit in a static map keyed by caller-chosen strings, so they
 * outlive any single service instance until removed.
 */
package com.renlenix.aag.artfetcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.renlenix.aag.R;
import com.renlenix.aag.activities.Albums;
import com.renlenix.aag.external.ClientException;
import com.renlenix.aag.external.lastfm.LastFmAlbumArtFetcher;
import com.renlenix.aag.external.musicbrainz.MusicBrainzAlbumArtFetcher;
import com.renlenix.aag.model.Album;
import com.renlenix.aag.util.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to grab artwork
 * 
 */

public class ArtworkFetcherService extends Service {
	private static final String TAG = ArtworkFetcherService.class.getName();
	private NotificationManager notificationManager;
	/**
	 * The progress notification is re-posted under this id for each album and cancelled when the
	 * completion notification under the next id is shown.
	 */
	private static final int NOTIFY_SYNCING = 1;
	private static final int NOTIFY_SYNC_COMPLETE = 2;

	@Override
	public void onCreate() {
		super.onCreate();

		LogUtil.i(TAG, TAG + " created.");

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The pass starts only here, so a start command sent while an instance is already running
		// does not trigger another pass.
		FetchAndSaveThread fetchAndSaveThread = new FetchAndSaveThread();
		fetchAndSaveThread.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.i(TAG, "onStartCommand()");
		// If the system kills and recreates the service, onCreate runs again and starts a fresh
		// pass over whatever is still queued.
		return START_STICKY;
	}

	private class FetchAndSaveThread extends Thread {
		private Notification startNotification;
		private RemoteViews remoteViews;

		@Override
		public void run() {
			LogUtil.i(TAG, "Fetching Artwork...");
			// With an empty queue there is no wake lock and no notification; the service just
			// stops.
			if (AlbumQueue.hasAlbums()) {

				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				PowerManager.WakeLock wakelock = pm.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, ArtworkFetcherService.class.getName());
				LogUtil.i(TAG, "Aquiring wakelock");
				wakelock.acquire();
				int albumCounter = 0;
				int writeCount = 0;
				// Fixed at the start, while the loop keeps running as long as albums remain, so
				// albums queued mid-pass are processed too and the display can exceed the total: 3
				// queued plus 1 added shows "4/3".
				int totalCount = AlbumQueue.count();

				Bitmap bmp;
				AlbumArtFetcher lastFmFetcher = new LastFmAlbumArtFetcher();
				AlbumArtFetcher musicBrainzFetcher = new MusicBrainzAlbumArtFetcher();

				// get preferences
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ArtworkFetcherService.this);
				boolean autoSave = prefs.getBoolean("preference_auto_save",
						false);
				String autoSaveFilename = prefs.getString(
						"preference_auto_save_filename", "AlbumArt.jpg");
				autoSaveFilename = autoSaveFilename.trim();
				// A blank or whitespace-only name falls back to the default file name.
				if (autoSaveFilename.length() == 0) {
					autoSaveFilename = "AlbumArt.jpg";
				}
				boolean strictMatching = prefs.getBoolean(
						"preference_strict_matching", false);
				// Stored as a comma-joined string that starts from ","; each album appends ",id",
				// so ids 5 and 9 give ",,5,9".
				String alreadyProcessedAlbumIds = prefs.getString(
						"preference_processed_albumids", ",");
				StringBuffer sb = new StringBuffer();

				sb.append(alreadyProcessedAlbumIds);
				try {
					while (AlbumQueue.hasAlbums()) {

						Album album = AlbumQueue.pop();

						sb.append("," + album.getId());

						// save the modified shared prefs
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("preference_processed_albumids",
								sb.toString());
						// Committed before fetching, so an album counts as processed even if its
						// lookup fails or the process dies mid-fetch.
						editor.commit();
						String artistName = album.getArtist();
						String albumName = album.getName();

						notifySyncing(albumCounter, totalCount, albumName);

						try {
							LogUtil.i(TAG, "Processing " + albumName + ", " + AlbumQueue.count() + " albums left: artist=" + artistName);

							// MusicBrainz is asked only when Last.fm returns null; a
							// ClientException from Last.fm skips MusicBrainz for that album
							// because the catch encloses both.
							bmp = lastFmFetcher.fetchAlbumArt(artistName,
									albumName, strictMatching);
							if (bmp == null) {
								bmp = musicBrainzFetcher.fetchAlbumArt(
										artistName, albumName, strictMatching);
							}

							if (bmp != null) {
								boolean write = ArtworkManager.writeArtwork(
										ArtworkFetcherService.this, bmp, album,
										autoSave, autoSaveFilename);
								LogUtil.i(TAG, "Finished writing artwork.");
								// Counts only albums for which the media store write and, when
								// enabled, the file save both succeeded.
								if (write) {
									writeCount++;
								} else {
									LogUtil.e(TAG, "Problem updating artwork " + albumName + ", " + artistName);
								}

							}

						} catch (ClientException e) {
							LogUtil.e(TAG, "Problem processing artist", e);
						}
						// Runs for every popped album, whether or not art was found or a
						// ClientException occurred.
						updateHandlers(album);
						albumCounter++;
					}


				} finally {
					// Runs even if an unchecked exception leaves the loop, so the wake lock is not
					// held past the pass.
					notifySyncComplete(writeCount, totalCount);
					LogUtil.i(TAG, "Releasing Wakelock");
					wakelock.release();
				}
			}
			stopSelf();
		}

		private void notifySyncing(int albumCounter, int totalCount,
				String albumName) {
			// Set up the notification to display to the user
			if (startNotification == null) {
                // Built once per thread on the first album; later calls only update the shared
                // RemoteViews and re-post it.
                notificationManager.cancel(NOTIFY_SYNC_COMPLETE);

				int icon = R.drawable.search_icon;
				CharSequence tickerText = "Grabbing " + totalCount
						+ " cover(s)";
				long when = System.currentTimeMillis();

				startNotification = new Notification();
				startNotification.icon = icon;
				startNotification.tickerText = tickerText;
				startNotification.when = when;
				startNotification.flags = Notification.FLAG_ONGOING_EVENT;

				Intent notificationIntent = new Intent(
						ArtworkFetcherService.this, Albums.class);
				PendingIntent contentIntent = PendingIntent.getActivity(
						ArtworkFetcherService.this, 0, notificationIntent, 0);

				startNotification.contentIntent = contentIntent;

				remoteViews = new RemoteViews(getPackageName(),
						R.layout.status_bar_albums);
				startNotification.contentView = remoteViews;
			}

			// albumCounter is zero-based, so the first album shows as 1 of the total.
			remoteViews.setProgressBar(R.id.status_bar_progress_horizontal,
					totalCount, albumCounter + 1, false);
			CharSequence contentText = new StringBuilder()
					.append(albumCounter + 1).append("/").append(totalCount)
					.append(" - ").append(albumName).toString();
			remoteViews.setTextViewText(R.id.status_bar_album_text,
					contentText);

			notificationManager.notify(NOTIFY_SYNCING, startNotification);
		}

		private void notifySyncComplete(int writeCount, int totalCount) {
            // Cancel old notification
            notificationManager.cancel(NOTIFY_SYNCING);

			CharSequence tickerText = "Updated " + writeCount + " of " + totalCount + " cover(s).";
			CharSequence contentText = tickerText;

			int icon = R.drawable.search_icon;
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			CharSequence contentTitle = "Album Art Grabber";

			Intent notificationIntent = new Intent(ArtworkFetcherService.this,
					Albums.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

			PendingIntent contentIntent = PendingIntent.getActivity(
					ArtworkFetcherService.this, 0, notificationIntent, 0);

			notification.setLatestEventInfo(ArtworkFetcherService.this,
					contentTitle, contentText, contentIntent);
			notificationManager.notify(NOTIFY_SYNC_COMPLETE, notification);
		}
	}

	// support for Album art handlers
	private void updateHandlers(Album album) {
		// Iterating a ConcurrentHashMap lets handlers be added or removed from other threads
		// during the loop without a ConcurrentModificationException.
		for (Map.Entry<String, Handler> entry : handlers.entrySet()) {

			Handler handler = entry.getValue();

			if (album != null) {
				// Message what is 0 and obj is the album, for every handler.
				Message msg = handler.obtainMessage(0, album);
				handler.sendMessage(msg);
			} else {
				LogUtil.i(TAG, "Album is null");
			}
		}
	}

	private static Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();

	public static void addHandler(Handler handler, String key) {
		handlers.put(key, handler);
	}

	public static void removeHandler(String key) {
		handlers.remove(key);
	}
}
