/*
 * Tests the grabbing of missing covers by the ArtworkFetcherService. The grab is started by the
 * Albums grab button, by the daily alarm through GrabNewArtworkService, or by a finished media
 * scan when auto lookup is on. The fetcher's result is read from its notification's ticker text.
 * Processed album ids are kept in the preferences, so later automatic runs skip them.
 */
package com.renlenix.aag.artfetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.renlenix.aag.AppTest;
import com.renlenix.aag.R;
import com.renlenix.aag.activities.Albums;
import com.renlenix.aag.artfetcher.autofetcher.GrabNewArtworkService;
import com.renlenix.aag.artfetcher.autofetcher.OnScanReceiver;
import com.renlenix.aag.model.Album;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class GrabTest extends AppTest {

	/** Runs the fetcher service that the app started and returns its closing notification. */
	protected Notification runFetcher() throws InterruptedException {
		// The app must have asked to start the fetcher service before this is called.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ArtworkFetcherService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(ArtworkFetcherService.class, started).create();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fetcher posts notification id 2 when it ends.
		await(() -> shadowOf(nm).getNotification(2) != null);
		return shadowOf(nm).getNotification(2);
	}

	@Test
	public void grabsMissingCovers() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_auto_save", true)
				.putString("preference_auto_save_filename", "cover.jpg").commit();
		Albums albums = Robolectric.buildActivity(Albums.class).setup().get();

		albums.findViewById(R.id.button_grab).performClick();
		await(() -> shadowOf(app).peekNextStartedService() != null);
		// A second click while the grab is running only toasts.
		albums.findViewById(R.id.button_grab).performClick();
		assertEquals("Already grabbing artwork.", ShadowToast.getTextOfLatestToast());

		// Five albums were queued and three covers were found.
		assertEquals("Updated 3 of 5 cover(s).", runFetcher().tickerText.toString());
		// Abbey Road and Let It Be through Last.fm, Kind of Blue through MusicBrainz
		assertTrue(hasCover(1) && hasCover(6) && hasCover(2));
		// Basement Demos, id 5, gets no cover.
		assertFalse(hasCover(5));
		Album abbeyRoad = (Album) albums.getListView().getAdapter().getItem(0);
		assertTrue(new File(abbeyRoad.getPath(), "cover.jpg").exists());
		// Processed ids are recorded in row order: Abbey Road 1, Basement Demos 5, Kind of Blue 2,
		// Let It Be 6, Road Trip Hits 3.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
				.getString("preference_processed_albumids", null).startsWith(",,1,5,2,6,3"));

		// Rows 1 and 4 are ids 5 and 3, so after this every album has a cover and there is nothing
		// to grab.
		for (int row : new int[] { 1, 4 }) {
			writeCover((Album) albums.getListView().getAdapter().getItem(row));
		}
		albums.findViewById(R.id.button_grab).performClick();
		await(() -> "No albums are missing artwork.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theDailyAlarmGrabsTheAlbumsNotYetProcessedAndWithoutCover() throws Exception {
		// Id 1 is already processed and auto lookup is on.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_processed_albumids", ",,1")
				.putBoolean("preference_auto_lookup", true).commit();
		writeCover(new Album(2, "Kind of Blue", "Miles Davis", "/"));
		// Rerunning the application's onCreate schedules the alarm from these preferences.
		app.onCreate();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires the alarm's pending intent as the system would.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		await(() -> shadowOf(app).peekNextStartedService() != null);
		Intent grab = shadowOf(app).getNextStartedService();
		assertEquals(GrabNewArtworkService.class.getName(), grab.getComponent().getClassName());
		// startCommand makes the grab service queue albums and start the fetcher.
		Robolectric.buildService(GrabNewArtworkService.class, grab).create().startCommand(0, 1);
		await(() -> shadowOf(app).peekNextStartedService() != null);

		// 5 albums minus processed id 1 and covered id 2 leaves 3 in the queue.
		assertEquals(3, AlbumQueue.count());
		assertFalse(AlbumQueue.contains(1) || AlbumQueue.contains(2));
		// Of ids 5, 6 and 3, only Let It Be, id 6, gets a cover.
		assertEquals("Updated 1 of 3 cover(s).", runFetcher().tickerText.toString());
		assertTrue(hasCover(6));
	}

	@Test
	public void theMediaScanStartsTheGrabOnlyWhenAutoLookupIsOn() {
		// Robolectric registers the manifest's receivers without their data schemes, so the scan's
		// broadcast goes without its file uri.
		Intent scanned = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		app.sendBroadcast(scanned);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Auto lookup is off, so the finished scan starts nothing.
		assertEquals(null, shadowOf(app).getNextStartedService());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_auto_lookup", true).commit();
		// The receiver is sent media-mounted before the finished scan arrives.
		new OnScanReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED));
		app.sendBroadcast(scanned);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(GrabNewArtworkService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Only one service was started.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}
}
