package com.renlenix.aag.external.lastfm;

import com.renlenix.aag.artfetcher.AlbumArtFetcher;
import com.renlenix.aag.external.ClientException;
import com.renlenix.aag.model.Album;

import java.util.List;

/**
 * Fetches a list of album details given an artist name.
 */
public class LastFmAlbumArtFetcher extends AlbumArtFetcher {

    @Override
    public List<Album> fetchAlbums(String artistName) throws ClientException {
        // The results are the artist's top albums.
        return TopAlbums.execute(artistName);
    }
}
