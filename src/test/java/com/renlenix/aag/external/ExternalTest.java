/*
 * Checks how the external album sources parse and fetch, using hand-written Last.fm and
 * MusicBrainz XML and real HTTP calls. Each parser's album list is flattened by names into one
 * line per album, so each assertion compares one string. The fetcher and Client.call tests reach
 * servers over the network, so their results depend on what those hosts answer.
 */
package com.renlenix.aag.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renlenix.aag.AppTest;
import com.renlenix.aag.external.musicbrainz.MusicBrainzAlbumArtFetcher;
import com.renlenix.aag.model.Album;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class ExternalTest extends AppTest {

	/**
	 * Joins name, artist, large URL and thumbnail URL with " | ", one album per line; a missing
	 * URL prints as null, as in the Last.fm expectation for album B.
	 */
	private static String names(List<Album> albums) {
		StringBuilder names = new StringBuilder();
		for (Album album : albums) {
			names.append(album.getName()).append(" | ").append(album.getArtist()).append(" | ")
					.append(album.getLargeImageUrl()).append(" | ").append(album.getThumbnailImageUrl()).append('\n');
		}
		return names.toString();
	}

	@Test
	public void lastFmKeepsCompleteAlbumsAndTheirImages() throws Exception {
		String lfm = "<lfm status=\"ok\"><topalbums>"
				+ "<album><name>A</name><mbid>1</mbid><artist><name>X</name></artist>"
				+ "<image size=\"large\">l1</image><image size=\"large\"></image><image size=\"extralarge\">x1</image></album>"
				+ "<album><name>B</name><mbid>2</mbid><artist>Y</artist></album>"
				+ "<album><mbid>3</mbid><artist>Y</artist></album>"
				+ "<album><name>C</name><artist>Y</artist></album>"
				+ "<album><name>D</name><mbid>4</mbid></album>"
				+ "<album><name>E</name><mbid>5</mbid><artist><name> </name></artist></album>"
				+ "</topalbums></lfm>";
		// Only A and B survive: the third album has no name, C no mbid, D no artist, and E an
		// artist name that is one space. A's large URL is the extralarge image x1 and its
		// thumbnail the non-empty large image l1.
		assertEquals("A | X | x1 | l1\nB | Y | null | null\n",
				names(com.renlenix.aag.external.lastfm.Common.extractAlbums(DocumentHelper.parseText(lfm))));
		// A failed status must raise ClientException whose message is the error element's text.
		try {
			com.renlenix.aag.external.lastfm.Common.extractAlbums(DocumentHelper.parseText(
					"<lfm status=\"failed\"><error code=\"6\">Artist not found</error></lfm>"));
			fail();
		} catch (ClientException e) {
			assertEquals("Artist not found", e.getMessage());
		}
	}

	@Test
	public void musicBrainzTakesTheAsinBeforeTheRelationAndDropsReleasesWithNeither() throws Exception {
		String ns = "http://musicbrainz.org/ns/mmd-1.0#";
		String mb = "<metadata xmlns=\"" + ns + "\"><artist id=\"a\"><name>X</name><release-list>"
				+ "<release id=\"1\"><title>A</title><asin>ASIN1</asin><relation-list target-type=\"Url\">"
				+ "<relation type=\"AmazonAsin\" target=\"http://amazon/REL1\"/></relation-list></release>"
				+ "<release id=\"2\"><title>B</title><relation-list target-type=\"Url\">"
				+ "<relation type=\"AmazonAsin\" target=\"http://amazon/dp/REL2\"/></relation-list></release>"
				+ "<release id=\"3\"><title>C</title><relation-list target-type=\"Url\">"
				+ "<relation type=\"Wikipedia\" target=\"http://wiki/C\"/></relation-list></release>"
				+ "</release-list></artist></metadata>";
		String amazon = "http://images.amazon.com/images/P/";
		// Release A's own asin wins over its relation, B takes the last path segment of its
		// AmazonAsin relation, and C, whose only relation is Wikipedia, is dropped; L and M in
		// each URL select the large and the thumbnail image.
		assertEquals("A | X | " + amazon + "ASIN1.01.LZZZZZZZ.jpg | " + amazon + "ASIN1.01.MZZZZZZZ.jpg\n"
				+ "B | X | " + amazon + "REL2.01.LZZZZZZZ.jpg | " + amazon + "REL2.01.MZZZZZZZ.jpg\n",
				names(com.renlenix.aag.external.musicbrainz.Common.extractAlbums(DocumentHelper.parseText(mb))));
	}

	@Test
	public void musicBrainzTakesArtistsScoringSeventyFiveOrMore() throws Exception {
		MusicBrainzAlbumArtFetcher fetcher = new MusicBrainzAlbumArtFetcher();
		// "Blu" scores 75 against Blur, "Bl" 50
		assertEquals("Parklife", fetcher.fetchAlbums("Blu").get(0).getName());
		// A score of 50 is below the cut, so no artist is taken and the list comes back empty.
		assertTrue(fetcher.fetchAlbums("Bl").isEmpty());
	}

	@Test
	public void clientFailsOnAnUnreachableServerOrABodyThatIsNotXml() throws Exception {
		// Nothing listens on port 1, and the second URL answers with a JPEG rather than XML; in
		// either case the exception message must contain the URL.
		for (String url : new String[] { "http://localhost:1/", "http://images.amazon.com/images/P/B000002UB3.01.LZZZZZZZ.jpg" }) {
			try {
				Client.call(url);
				fail(url);
			} catch (ClientException e) {
				assertTrue(e.getMessage().contains(url));
			}
		}
		// A host name containing a space yields null rather than an exception.
		assertNull(Client.call("http://bad host/"));
	}
}
