/*
 * Robolectric tests of the ManualSearch screen, opened the way a user does: tap an album row in
 * Albums, then choose a source. Source 0 is Last.fm and source 1 is MusicBrainz, both backed by
 * the phone stub. The screen runs one search for the album's artist as it opens, and every later
 * search is started with go(). Each search runs in the background, so the helpers wait until the
 * spinner stops being visible.
 */
package com.renlenix.aag.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.renlenix.aag.AppTest;
import com.renlenix.aag.R;
import com.renlenix.aag.model.Album;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ManualSearchTest extends AppTest {

	/**
	 * Kept so that tests can reach the list screen that started the search.
	 */
	private Albums albums;

	/** Taps the album's row in Albums and chooses the source; returns the search it starts. */
	private ManualSearch open(int row, int source) throws Exception {
		albums = Robolectric.buildActivity(Albums.class).setup().get();
		shadowOf(albums.getListView()).performItemClick(row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		// peek leaves the intent queued; it is the intent Albums started for a result, reused to
		// build the search screen.
		Intent intent = shadowOf(albums).peekNextStartedActivityForResult().intent;
		ManualSearch search = Robolectric.buildActivity(ManualSearch.class, intent).setup().get();
		// The opening search for the album's artist ends when the spinner is no longer visible.
		await(() -> search.findViewById(R.id.spinner).getVisibility() != android.view.View.VISIBLE);
		return search;
	}

	/**
	 * Mode 1 searches by album name, as the toast below shows, and mode 0 by artist; a null term
	 * keeps the field's current text.
	 */
	private void go(ManualSearch search, int mode, String term) throws Exception {
		((Spinner) search.findViewById(R.id.search_type_spinner)).setSelection(mode);
		// Idling lets the spinner's selection handling run before the text and the click.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		if (term != null) {
			((EditText) search.findViewById(R.id.artist_name)).setText(term);
		}
		search.findViewById(R.id.button_go).performClick();
		await(() -> search.findViewById(R.id.spinner).getVisibility() != android.view.View.VISIBLE);
	}

	@Test
	public void searchesLastFmAndSetsTheChosenCover() throws Exception {
		ManualSearch search = open(3, 0);
		// Row 3 is Let It Be by The Beatles, and its opening search lists that artist's albums.
		assertEquals("Abbey Road | The Beatles\nLet It Be | The Beatles\n", rows(search.getListView()));
		go(search, 1, "brew");
		assertEquals("Searching for albums called brew", ShadowToast.getTextOfLatestToast());
		assertEquals("Bitches Brew | Miles Davis\n", rows(search.getListView()));

		// Back to mode 0 without changing the field, then row 1 is chosen from the new results.
		go(search, 0, null);
		shadowOf(search.getListView()).performItemClick(1);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Set Album Art?", shadowOf(preview).getTitle().toString());
		preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// Accepting the preview ends the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// The cover is set on Let It Be, id 6, the album the search was opened for, and not on
		// Abbey Road, id 1.
		assertTrue(hasCover(6));
		assertFalse(hasCover(1));
	}

	@Test
	public void searchesMusicBrainzByArtistAndByAlbum() throws Exception {
		ManualSearch search = open(2, 1);
		// Sketches of Spain has no ASIN; Miles Davis Quintet scores under 75
		assertEquals("Bitches Brew | Miles Davis\nKind of Blue | Miles Davis\n", rows(search.getListView()));
		// An album-name search on MusicBrainz returns Cookin'.
		go(search, 1, "Cookin");
		assertEquals("Cookin' | Miles Davis Quintet\n", rows(search.getListView()));
	}

	@Test
	public void refusesAnEmptyTermAndASearchInProgress() throws Exception {
		// Opened from Abbey Road with the Last.fm source; a term of only spaces counts as empty.
		ManualSearch search = open(0, 0);
		((EditText) search.findViewById(R.id.artist_name)).setText("  ");
		search.findViewById(R.id.button_go).performClick();
		assertEquals("Artist name is empty.", ShadowToast.getTextOfLatestToast());

		((EditText) search.findViewById(R.id.artist_name)).setText("Nobody Known");
		String toast = null;
		// Clicks repeatedly, pausing 1 ms each time, for up to 1000 tries, until one click lands
		// while the previous search still runs.
		for (int i = 0; i < 1000 && !"Search already in progress... please wait.".equals(toast); i++) {
			search.findViewById(R.id.button_go).performClick();
			toast = ShadowToast.getTextOfLatestToast();
			Thread.sleep(1);
		}
		assertEquals("Search already in progress... please wait.", toast);
		// The search for an unknown artist fails with a toast and leaves the empty view showing.
		await(() -> "Unable to fetch albums for Nobody Known".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(android.view.View.VISIBLE, search.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void refusesACoverOfTenPixelsOrLess() throws Exception {
		ManualSearch search = open(0, 0);
		Album tiny = (Album) search.getListView().getAdapter().getItem(0);
		// Pointing the large image at the thumbnail, which is ten pixels or less, makes setting
		// the cover fail.
		tiny.setLargeImageUrl(tiny.getThumbnailImageUrl());
		shadowOf(search.getListView()).performItemClick(0);
		await(() -> "Unable to fetch album art.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
