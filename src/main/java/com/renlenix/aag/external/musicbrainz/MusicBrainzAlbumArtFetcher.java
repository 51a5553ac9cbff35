/*
 * Collects albums for an artist name: Artists.execute finds candidates, and Releases.execute
 * fetches the albums of each close match by MBID into one list.
 */
package com.renlenix.aag.external.musicbrainz;

import com.renlenix.aag.artfetcher.AlbumArtFetcher;
import com.renlenix.aag.external.ClientException;
import com.renlenix.aag.model.Album;
import com.renlenix.aag.model.Artist;

import java.util.ArrayList;
import java.util.List;

public class MusicBrainzAlbumArtFetcher extends AlbumArtFetcher {
	@Override
	public List<Album> fetchAlbums(String artistName) throws ClientException {
		List<Album> result = new ArrayList<Album>();
		List<Artist> artists = Artists.execute(artistName);

		for (Artist artist : artists) {
			// Only artists matching with a score of at least 75
			if (artist.getScore() >= 75) {
				// A score of 74 is skipped and 75 is fetched; each accepted artist costs another
				// web request.
				List<Album> albums = Releases.execute(artist.getMbid());

				result.addAll(albums);
			}
		}

		return result;
	}
}
