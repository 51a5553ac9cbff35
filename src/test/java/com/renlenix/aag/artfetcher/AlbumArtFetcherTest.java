/*
 * Tests AlbumArtFetcher's choice of cover from a fixed album list, and AlbumQueue's order and
 * dedupe. The fetcher's album lookup is overridden, so only name matching, image skipping and the
 * download of fetchAlbumArt are exercised. The served extralarge.jpg is 300 pixels tall, which is
 * how a chosen cover is recognised.
 */
package com.renlenix.aag.artfetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renlenix.aag.AppTest;
import com.renlenix.aag.model.Album;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AlbumArtFetcherTest extends AppTest {

	private static final String COVERS = "http://ws.audioscrobbler.com/covers/r-abbey-road/";

	/**
	 * A Beatles album whose large image lies under the stub covers path, or has no image when
	 * image is null.
	 */
	private static Album album(int id, String name, String image) {
		Album album = new Album(id, name, "The Beatles", "/");
		album.setLargeImageUrl(image == null ? null : COVERS + image);
		return album;
	}

	/**
	 * Returns the same list for any artist name.
	 */
	private static AlbumArtFetcher fetcher(final Album... albums) {
		return new AlbumArtFetcher() {
			@Override
			public List<Album> fetchAlbums(String artistName) {
				return Arrays.asList(albums);
			}
		};
	}

	@Test
	public void matchesNamesStrictlyOrLoosely() throws Exception {
		AlbumArtFetcher fetcher = fetcher(album(1, "Abbey Road (Deluxe)", "extralarge.jpg"));
		// A strict match fails when the names differ beyond letter case, as "(Deluxe)" does here.
		assertNull(fetcher.fetchAlbumArt("The Beatles", "Abbey Road", true));
		// A loose match holds here when one name contains the other regardless of case, in either
		// direction.
		assertEquals(300, fetcher.fetchAlbumArt("The Beatles", "abbey road", false).getHeight());
		assertEquals(300, fetcher.fetchAlbumArt("The Beatles", "Abbey Road (Deluxe) [Remaster]", false).getHeight());
		// A strict match ignores letter case, and the artist argument does not affect the result
		// here.
		assertEquals(300, fetcher(album(1, "ABBEY ROAD", "extralarge.jpg")).fetchAlbumArt("x", "abbey road", true)
				.getHeight());
		assertNull(fetcher.fetchAlbumArt("The Beatles", "Let It Be", false));
	}

	@Test
	public void skipsAlbumsWithoutAnImageOrWithOneOfTenPixelsOrLess() throws Exception {
		AlbumArtFetcher fetcher = fetcher(album(1, "Abbey Road", null), album(2, "Abbey Road", "large.jpg"),
				album(3, "Abbey Road", "missing.jpg"));
		// None of the three albums yields a usable image, so the result is null.
		assertNull(fetcher.fetchAlbumArt("The Beatles", "Abbey Road", true));
		fetcher = fetcher(album(2, "Abbey Road", "large.jpg"), album(3, "Abbey Road", "extralarge.jpg"));
		// The small image is skipped and the next matching album is used.
		assertEquals(300, fetcher.fetchAlbumArt("The Beatles", "Abbey Road", true).getHeight());
	}

	@Test
	public void queuesAlbumsInOrderOnceEach() {
		AlbumQueue.addToQueue(new Album(7, "B", "x", "/"));
		AlbumQueue.addToQueue(new Album(3, "A", "x", "/"));
		// Same id 7 with another artist, so it is not queued again; equality is by id only.
		AlbumQueue.addToQueue(new Album(7, "B", "y", "/"));
		assertEquals(2, AlbumQueue.count());
		// Albums pop first in, first out.
		assertEquals(7, AlbumQueue.pop().getId());
		assertEquals(3, AlbumQueue.pop().getId());
		assertEquals(false, AlbumQueue.hasAlbums());
	}
}
