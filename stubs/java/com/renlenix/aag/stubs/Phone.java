package com.renlenix.aag.stubs;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlenix.aag.R;
import com.renlenix.aag.activities.Albums;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The phone's stand-in, run by Robolectric's runner: it gives the app the phone's music (the
 * media stand-in filled from stubs/tracks.tsv) and the web services' stand-in, creates the app
 * through its manifest, launches Albums and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	/**
	 * Registers the media stand-in with the tracks of stubs/tracks.tsv, as the device's media
	 * scanner would, each file under the external storage, and starts the web services' stand-in.
	 */
	public static void setUp() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		for (String line : Files.readAllLines(Paths.get("stubs/tracks.tsv"), StandardCharsets.UTF_8)) {
			if (line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			File track = new File(Environment.getExternalStorageDirectory(), f[3]);
			track.getParentFile().mkdirs();
			track.createNewFile();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.ALBUM_ID, Integer.parseInt(f[0]));
			values.put(MediaStore.Audio.Media.ALBUM, f[1]);
			values.put(MediaStore.Audio.Media.ARTIST, f[2]);
			values.put(MediaStore.Audio.Media.DATA, track.getPath());
			context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		WebServices.start();
	}

	@Test
	public void start() throws IOException {
		setUp();
		Albums albums = Robolectric.buildActivity(Albums.class).setup().get();
		System.out.println("Album Art Grabber");
		if (albums.findViewById(R.id.upgrade).getVisibility() == View.VISIBLE) {
			System.out.println("[banner] Get the pro version: no ads. Tap here.  [Hide]");
		}
		System.out.println("[Grab] [Prefs] [Clear]");
		ListView list = albums.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			int cover = Shadows.shadowOf(((android.widget.ImageView) row.findViewById(R.id.row_cover)).getDrawable())
					.getCreatedFromResId();
			System.out.println("  " + ((TextView) row.findViewById(R.id.row_album)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.row_artist)).getText() + " | "
					+ (cover == R.drawable.no_cover ? "no cover" : "cover"));
		}
		if (albums.findViewById(R.id.empty).getVisibility() == View.VISIBLE) {
			System.out.println("  " + ((TextView) albums.findViewById(R.id.empty)).getText());
		}
	}
}
