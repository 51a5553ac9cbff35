package com.renlenix.aag;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlenix.aag.artfetcher.AlbumQueue;
import com.renlenix.aag.artfetcher.ArtworkManager;
import com.renlenix.aag.artfetcher.autofetcher.Alarm;
import com.renlenix.aag.model.Album;
import com.renlenix.aag.stubs.Phone;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone with its music and the web services, as the app finds them at its start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void setUpPhone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AlbumQueue.clear();
		Alarm.stopAlarm(app);
		Phone.setUp();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected boolean hasCover(int albumId) {
		return ArtworkManager.getArtworkQuick(app, albumId, 5, 5) != null;
	}

	/** Writes a plain cover for the album, and its auto-save file when auto save is on. */
	protected void writeCover(Album album) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ArtworkManager.writeArtwork(app, Bitmap.createBitmap(50, 50, Bitmap.Config.RGB_565), album,
				prefs.getBoolean("preference_auto_save", false), prefs.getString("preference_auto_save_filename", ""));
	}

	/** Each row of the list as "album | artist". */
	protected static String rows(ListView list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.append(((TextView) row.findViewById(R.id.row_album)).getText()).append(" | ")
					.append(((TextView) row.findViewById(R.id.row_artist)).getText()).append('\n');
		}
		return rows.toString();
	}
}
