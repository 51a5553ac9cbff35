package com.renlenix.aag.artfetcher;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renlenix.aag.model.Album;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlbumUtils {
	/**
	 * Read the albums of the audio files on external storage
	 * 
	 * @param context
	 * @return the albums, one per album id
	 * @throws IOException
	 *             if the media store can't be read
	 */
	public static List<Album> getAlbums(Context context) throws IOException {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Rows are sorted by album name ignoring case. The returned list keeps the order in which
		// each album first appears.
		Cursor cursor = context.getContentResolver().query(uri, null, null,
				null, MediaStore.Audio.Media.ALBUM + " COLLATE NOCASE");
		List<Album> albums = new ArrayList<Album>();
		// A null cursor means the media store could not be queried, which is reported as an
		// IOException.
		if (cursor == null) {
			throw new IOException(
					"Unable to read albums... check SDCard is present");
		}

		// Closed in finally, on success or when reading a row fails.
		try {
			if (cursor.moveToFirst()) {
				do {
					int albumId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
					int albumName = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
					int artistName = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
					int path = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

					// make sure we have cols
					if (albumId > 0 && albumName > 0 && artistName > 0 && path > 0) {
						int id = cursor.getInt(albumId);
						String album = cursor.getString(albumName);
						String artist = cursor.getString(artistName);
						String albumPath = cursor.getString(path);

						// skip rows missing album, artist or path
						if (album != null && artist != null && albumPath != null) {

							// Searching for album cover looks in same directory
							// as the files for album, so need to get directory path
							int last_slash_idx = albumPath.lastIndexOf("/");
							// Keeps only the directory, e.g. "/sdcard/Music/a.mp3" becomes
							// "/sdcard/Music". A path whose only slash is at index 0 is kept whole.
							if (last_slash_idx > 0) {
								albumPath = albumPath.substring(0, last_slash_idx);
							}

							// Don't process facebook album
							if (!"facebook".equalsIgnoreCase(artist.trim())) {
								Album a = new Album(id, album, artist, albumPath);
								// contains and indexOf use Album.equals. A later equal row never adds
								// an album; the first row's id and path are kept.
								if (!albums.contains(a)) {
									albums.add(a);
								} else {
									int idx = albums.indexOf(a);
									Album existingAlbum = albums.get(idx);
									// multiple artists, flag as Various!
									if (!existingAlbum.getArtist().equals(a.getArtist())) {
										// Set when a later equal row names a different artist than the
										// stored one.
										existingAlbum.setArtist("Various Artists!!!!!!!!!!!!!!!!!!11");
									}
								}
							}
						}
					}

				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return albums;
	}
}
