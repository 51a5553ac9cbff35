/*
 * Robolectric tests of the Albums screen, driven through its list, buttons and dialogs. They cover
 * listing the phone's albums from the stub media store and the empty or failing store. They also
 * cover picking a cover image, clearing one or all covers together with their auto-save files, and
 * the upgrade banner. Each test starts a fresh activity through start() after AppTest has reset
 * the phone stub, the queue and the alarm.
 */
package com.renlenix.aag.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.renlenix.aag.AppTest;
import com.renlenix.aag.R;
import com.renlenix.aag.model.Album;
import com.renlenix.aag.stubs.MediaProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

public class AlbumsTest extends AppTest {

	/** The media store, keeping the cursor that it hands out. */
	public static class WatchedMedia extends MediaProvider {
		/**
		 * The last cursor returned, so a test can check that the activity closed it after reading.
		 */
		Cursor handedOut;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The assignment stores the cursor and returns the same object to the caller.
			return handedOut = super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
	}

	private Albums start() {
		// setup() runs create, start and resume, so the list is filled before the activity is
		// returned.
		return Robolectric.buildActivity(Albums.class).setup().get();
	}

	private Album album(Albums albums, int row) {
		// Reads through the adapter, so the row is a list position in the displayed order; row 0
		// is Abbey Road.
		return (Album) albums.getListView().getAdapter().getItem(row);
	}

	/**
	 * Idling runs the main-looper work posted by the click, so its effects can be checked right
	 * after this returns.
	 */
	private void clickPositive(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsTheAlbumsOfThePhone() {
		// The watching provider replaces the "media" authority before the activity starts, so the
		// activity's query goes through it.
		WatchedMedia media = Robolectric.setupContentProvider(WatchedMedia.class, "media");
		Albums albums = start();
		// The activity must close the cursor it read the albums from.
		assertTrue(media.handedOut.isClosed());

		// The expected rows come out ordered by album name.
		assertEquals("Abbey Road | The Beatles\n"
				+ "Basement Demos | Garage Band\n"
				+ "Kind of Blue | Miles Davis\n"
				+ "Let It Be | The Beatles\n"
				+ "Road Trip Hits | Various Artists!!!!!!!!!!!!!!!!!!11\n", rows(albums.getListView()));
		// A null convertView forces a fresh inflate; Abbey Road has no cover on the fresh phone,
		// so the placeholder is shown.
		View row = albums.getListView().getAdapter().getView(0, null, albums.getListView());
		assertEquals(R.drawable.no_cover,
				shadowOf(((ImageView) row.findViewById(R.id.row_cover)).getDrawable()).getCreatedFromResId());
		assertTrue(album(albums, 0).getPath().endsWith("/Music/The Beatles/Abbey Road"));
		// With albums present, the empty view stays hidden.
		assertEquals(View.GONE, albums.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void showsTheEmptyTextAndToastsWhenTheMediaStoreFails() {
		// Deleting every audio row leaves nothing to list, so the empty text shows even though the
		// store itself works.
		app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
		assertEquals(View.VISIBLE, start().findViewById(R.id.empty).getVisibility());

		// With no provider for the authority the query fails, which gives the toast instead.
		ShadowContentResolver.registerProviderInternal("media", null);
		start();
		assertEquals("Unable to read albums... check SDCard is present", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsTheCoverPickedFromTheSdCard() throws Exception {
		// Writes a solid red JPEG and registers it as an image, so the pick can return its uri.
		File picture = new File(app.getFilesDir(), "red.jpg");
		Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(picture);
		red.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		ContentValues values = new ContentValues();
		values.put("_data", picture.getPath());
		Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Albums albums = start();

		// Row 2 is Kind of Blue, album id 2, whose album-art uri is read below; item 2 of the
		// source dialog starts the image pick.
		shadowOf(albums.getListView()).performItemClick(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent pick = shadowOf(albums).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		shadowOf(albums).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// Robolectric decodes a file descriptor as a blank bitmap: the cover is read as a stream.
		int colour = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(
				Uri.parse("content://media/external/audio/albumart/2"))).getPixel(2, 2);
		// JPEG compression shifts exact colour values, so thresholds are checked rather than pure
		// red.
		assertTrue(Color.red(colour) > 200 && Color.green(colour) < 50);

		// Image id 99 was never inserted, so the picked image cannot be found.
		shadowOf(albums).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99")));
		assertEquals("Unable to read image - not found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearsOneCoverAndItsAutoSaveFile() throws Exception {
		// A blank auto-save file name; the clear below still removes AlbumArt.jpg in the album's
		// folder.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_auto_save", true)
				.putString("preference_auto_save_filename", "  ").commit();
		Albums albums = start();
		Album abbeyRoad = album(albums, 0);
		// Abbey Road is id 1 and row 1 is Basement Demos, id 5.
		writeCover(abbeyRoad);
		writeCover(album(albums, 1));
		File saved = new File(abbeyRoad.getPath(), "AlbumArt.jpg");
		// The file is made by hand; a true result also shows it was absent before.
		assertTrue(saved.createNewFile());

		// The listener is called directly with a null view; position 0 selects Abbey Road.
		albums.getListView().getOnItemLongClickListener().onItemLongClick(albums.getListView(), null, 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This will clear the album art for Abbey Road.", shadowOf(confirm).getMessage().toString());
		clickPositive(confirm);

		assertEquals("Artwork cleared.", ShadowToast.getTextOfLatestToast());
		// Only Abbey Road loses its cover and its file, while Basement Demos keeps its cover.
		assertFalse(hasCover(1) || saved.exists());
		assertTrue(hasCover(5));
	}

	@Test
	public void clearsAllCovers() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_auto_save", true)
				.putString("preference_auto_save_filename", "cover.jpg").commit();
		Albums albums = start();
		writeCover(album(albums, 0));
		writeCover(album(albums, 2));
		// With auto save on, writeCover also wrote cover.jpg into the album's folder.
		assertTrue(new File(album(albums, 2).getPath(), "cover.jpg").exists());

		albums.findViewById(R.id.button_clear).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This will clear all album art from your phone's internal database.\n\n"
				+ "cover.jpg files will also be cleared.", shadowOf(confirm).getMessage().toString());
		clickPositive(confirm);

		// The full clear finishes off the main thread, so await polls; rows 0 and 2 are ids 1 and
		// 2.
		await(() -> !hasCover(1) && !hasCover(2));
		assertFalse(new File(album(albums, 2).getPath(), "cover.jpg").exists());
	}

	@Test
	public void showsTheUpgradeBannerAndAdSpaceUntilHiddenOrPro() {
		Albums albums = start();
		View upgrade = albums.findViewById(R.id.upgrade);
		assertEquals(View.VISIBLE, upgrade.getVisibility());
		assertEquals(View.VISIBLE, albums.findViewById(R.id.ad_container).getVisibility());
		upgrade.performClick();
		assertEquals(Uri.parse("market://search?q=pname:com.renlenix.aag.pro"),
				shadowOf(albums).getNextStartedActivity().getData());

		albums.findViewById(R.id.button_hide).performClick();
		assertEquals(View.GONE, upgrade.getVisibility());
		// The hidden banner stays hidden in a newly started activity.
		assertEquals(View.GONE, start().findViewById(R.id.upgrade).getVisibility());

		PackageInfo pro = new PackageInfo();
		pro.packageName = "com.renlenix.aag.pro";
		shadowOf(app.getPackageManager()).installPackage(pro);
		// Clearing the preferences removes the hidden flag, so only the installed pro package can
		// explain why the banner and ad space are gone.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		albums = start();
		assertEquals(View.GONE, albums.findViewById(R.id.upgrade).getVisibility());
		assertEquals(View.GONE, albums.findViewById(R.id.ad_container).getVisibility());
	}
}
