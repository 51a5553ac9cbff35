/*
 * Maps each media URI through one matcher to a table of a private SQLite database, so queries,
 * inserts, updates and deletes act on plain rows. Deleting a cover by album id also deletes its
 * file, and opening one for writing creates the file and its row.
 */
package com.renlenix.aag.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks. Tracks
 * (external/audio/media), album covers (external/audio/albumart[/album id]) and images
 * (external/images/media[/id]) are rows in SQLite; a cover written through openFile is a file in
 * the app's files folder.
 */
public class MediaProvider extends ContentProvider {
	private static final int TRACKS = 1;
	private static final int ART = 2;
	private static final int ART_ID = 3;
	private static final int IMAGES = 4;
	private static final int IMAGE_ID = 5;
	private static final String[] TABLES = { null, "audio", "album_art", "album_art", "images", "images" };
	private static final String[] KEYS = { null, "_id", "album_id", "album_id", "_id", "_id" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI("media", "external/audio/media", TRACKS);
		MATCHER.addURI("media", "external/audio/albumart", ART);
		MATCHER.addURI("media", "external/audio/albumart/#", ART_ID);
		MATCHER.addURI("media", "external/images/media", IMAGES);
		MATCHER.addURI("media", "external/images/media/#", IMAGE_ID);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, album_id INTEGER, album TEXT, artist TEXT, _data TEXT)");
				db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
				db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return match;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(TABLES[match(uri)], projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insertWithOnConflict(TABLES[match(uri)], null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		if (match == ART_ID) {
			String path = dataOf(uri, match);
			if (path != null) {
				new File(path).delete();
			}
			selection = "album_id = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return db.delete(TABLES[match], selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(TABLES[match(uri)], values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, unlike Android's media provider, which reports a MIME type for
		// its audio and image URIs.
		return null;
	}

	/**
	 * Reads the file of a cover or an image; writing a cover stores it in a file of its own.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int match = match(uri);
		String path = dataOf(uri, match);
		if (match == ART_ID && mode.contains("w")) {
			File file = new File(getContext().getFilesDir(), "albumthumbs/" + uri.getLastPathSegment() + ".jpg");
			file.getParentFile().mkdirs();
			ContentValues values = new ContentValues();
			values.put("album_id", Long.parseLong(uri.getLastPathSegment()));
			values.put("_data", file.getPath());
			db.insertWithOnConflict("album_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			path = file.getPath();
		}
		if (path == null) {
			throw new FileNotFoundException("No file for " + uri);
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	private String dataOf(Uri uri, int match) {
		if (match != ART_ID && match != IMAGE_ID) {
			return null;
		}
		Cursor cursor = db.query(TABLES[match], new String[] { "_data" }, KEYS[match] + " = ?",
				new String[] { uri.getLastPathSegment() }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
