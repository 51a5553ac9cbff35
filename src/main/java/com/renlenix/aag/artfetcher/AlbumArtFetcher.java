package com.renlenix.aag.artfetcher;

import android.graphics.Bitmap;

import com.renlenix.aag.external.ClientException;
import com.renlenix.aag.model.Album;
import com.renlenix.aag.util.bitmapfetchers.BitmapFetcher;

import java.util.List;

/**
 * Abstract class for fetching album artwork
 */
public abstract class AlbumArtFetcher {
    /**
     * Delegate the album fetching to the clients
     */
    public abstract List<Album> fetchAlbums(String artistName) throws ClientException;


    /**
     * Fetch the artwork of the first album of the artist whose name matches
     * and whose image is large enough, or null if there is none
     */
    public Bitmap fetchAlbumArt(String artistName, String albumName, boolean strictMatching) throws ClientException {
        // Any ClientException from the client reaches the caller. Albums are checked in the order
        // the client returns them, so the first one that qualifies wins.
        List<Album> albums = fetchAlbums(artistName);

        Bitmap bmp = null;

        // iterate through albums to find matching name & that contain art
        for (Album album : albums) {

            boolean albumMatch = false;
            // Strict mode needs the names to be equal, ignoring case. Loose mode accepts either
            // name containing the other, e.g. "Abbey Road" matches "Abbey Road (Deluxe)".
            if (strictMatching) {
                if (album.getName().toUpperCase().equals(albumName.toUpperCase())) {
                    albumMatch = true;
                }
            } else {
                // match album names, but don't care about case
                if (album.getName().toUpperCase().contains(albumName.toUpperCase())) {
                    albumMatch = true;
                }
                if (albumName.toUpperCase().contains(album.getName().toUpperCase())) {
                    albumMatch = true;
                }

            }
            // An album without a large image URL, or whose download gives no bitmap, is skipped
            // and the search goes on.
            if (albumMatch && album.getLargeImageUrl() != null) {
                bmp = BitmapFetcher.getBitmap(album.getLargeImageUrl());
                if (bmp != null) {
                    // Images 10 pixels high or less are rejected and the next album is tried.
                    if (bmp.getHeight() > 10 && bmp.getHeight() > 10) {
                        return bmp;
                    }
                }
            }
        }
        return null;
    }
}
