package com.renlenix.aag.artfetcher;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.renlenix.aag.model.Album;
import com.renlenix.aag.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Reads, writes and clears album artwork in the media store and in the
 * album directories.
 * 
 */
public class ArtworkManager {
	/**
	 * One options object is reused for every decode. getArtworkQuick changes inJustDecodeBounds
	 * and inSampleSize on it each call.
	 */
	private static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
	private static final String TAG = ArtworkManager.class.getName();
	private static final Uri ARTWORK_URI = Uri
			.parse("content://media/external/audio/albumart");

	static {
		// RGB_565 uses 2 bytes per pixel and has no alpha.
		sBitmapOptionsCache.inPreferredConfig = Bitmap.Config.RGB_565;
		sBitmapOptionsCache.inDither = false;
	}

	/**
	 * Write the artwork for the given album
	 * 
	 * @param context
	 * @param bmp
	 *            the bitmap to write
	 * @param album
	 *            the album to write the bitmap for
	 * @return if writing of filesystem and db is successful
	 */
	public static boolean writeArtwork(Context context, Bitmap bmp,
			Album album, boolean autosave, String autoSaveFilename) {
		// always write to db
		boolean result = writeArtwork(context, bmp, album.getId());
		// Without autosave, only the media store write decides the result.
		boolean saveResult = true;

		// if we want a physical file
		if (autosave) {
			saveResult = saveAlbumArtFile(album, bmp, autoSaveFilename);
		}
		return result && saveResult;
	}

	/**
	 * Write an artwork item to the media store
	 * 
	 * @param context
	 * @param bmp
	 * @param record_id
	 */
	private static boolean writeArtwork(Context context, Bitmap bmp,
			int record_id) {

		LogUtil.i(TAG, "Writing artwork for " + record_id);
		if (bmp == null) {
			return false;
		}

		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(ARTWORK_URI, record_id);
		// Save to resource
		try {
			OutputStream outStream = res.openOutputStream(uri);
			// Quality 75 for the media store copy; the file saved next to the album uses 100.
			bmp.compress(Bitmap.CompressFormat.JPEG, 75, outStream);
			outStream.close();
			return true;
		} catch (FileNotFoundException ex) {
			LogUtil.i(TAG, "Unable to save bitmap for " + record_id
					+ " - file probably doesnt exist yet");
		} catch (IOException e) {
			LogUtil.i(TAG, "Unable to save bitmap for " + record_id
					+ " - file probably doesnt exist yet");
		}
		// Otherwise write a file to external storage and register it with the provider
		String path = Environment.getExternalStorageDirectory() + "/albumthumbs/"
				+ String.valueOf(System.currentTimeMillis());
		// Fallback path: the file is named by the current time in milliseconds. A row is inserted
		// only once the JPEG is written.
		if (ensureFileExists(path)) {
			try {
				OutputStream outstream = new FileOutputStream(path);
				if (bmp.getConfig() == null) {
					// Compress is given an RGB_565 copy when the bitmap reports no config.
					bmp = bmp.copy(Bitmap.Config.RGB_565, false);
				}

				boolean success = bmp.compress(Bitmap.CompressFormat.JPEG, 75,
						outstream);
				outstream.close();
				if (success) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Audio.Albums.ALBUM_ID, record_id);
					values.put(MediaStore.MediaColumns.DATA, path);
					res.insert(ARTWORK_URI, values);
					return true;
				} else if (!success) {
					// A failed compress deletes the file, so no row points at it.
					File fpath = new File(path);
					fpath.delete();
				}
			} catch (FileNotFoundException e) {
				LogUtil.e(TAG, "error creating file", e);
			} catch (IOException e) {
				LogUtil.e(TAG, "error creating file", e);
			}
		}
		return false;
	}

	/**
	 * Make sure the specified file and path exists
	 * 
	 * @param file_path
	 * @return if the file exists or could be created
	 */
	private static boolean ensureFileExists(String file_path) {
		// check if file exists
		File file = new File(file_path);
		boolean result = true;
		if (!file.exists()) {
			// check that the top-level directory exists
			int second_slash = file_path.indexOf("/", 1);
			if (second_slash < 1) {
				result = false;
			} else {
				String check_path = file_path.substring(0, second_slash);
				File f = new File(check_path);
				if (!f.exists()) {

					result = false;
				} else {
					// The mkdirs result is not checked. If the directories are still missing,
					// createNewFile throws and the result is false.
					file.getParentFile().mkdirs();
					try {
						result = file.createNewFile();
					} catch (IOException ioe) {
						LogUtil.e(TAG, "File creation failed", ioe);
						result = false;
					}
				}
			}
		}
		return result;
	}

	public static Bitmap getArtworkQuick(Context context, long album_id, int w,
			int h) {
		Bitmap bitmap = null;
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(ARTWORK_URI, album_id);
		if (uri != null) {
			ParcelFileDescriptor fd = null;
			try {
				fd = res.openFileDescriptor(uri, "r");
				int sampleSize = 1;

				// Compute the closest power-of-two scale factor
				// and pass that to sBitmapOptionsCache.inSampleSize, which will
				// result in faster decoding and better quality
				sBitmapOptionsCache.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(),
						null, sBitmapOptionsCache);
				// Finds the largest power-of-two sample that stays above the target size. For
				// 1000x1000 and w=h=100: halves 500, 250 and 125 exceed 100, so sampleSize is 8
				// and the decode is about 125x125.
				int nextWidth = sBitmapOptionsCache.outWidth >> 1;
				int nextHeight = sBitmapOptionsCache.outHeight >> 1;
				while (nextWidth > w && nextHeight > h) {
					sampleSize <<= 1;
					nextWidth >>= 1;
					nextHeight >>= 1;
				}

				sBitmapOptionsCache.inSampleSize = sampleSize;
				sBitmapOptionsCache.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFileDescriptor(fd
						.getFileDescriptor(), null, sBitmapOptionsCache);

				if (bitmap != null) {
					// finally rescale to exactly the size we need
					if (sBitmapOptionsCache.outWidth != w
							|| sBitmapOptionsCache.outHeight != h) {
						Bitmap tmp = Bitmap.createScaledBitmap(bitmap, w, h,
								true);
						// createScaledBitmap may return the same instance, so recycle only a
						// different one.
						if (tmp != bitmap)
							bitmap.recycle();
						bitmap = tmp;
					}
				}
			} catch (FileNotFoundException e) {
			} finally {
				try {
					if (fd != null)
						fd.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}

	/**
	 * Save the album art to the same directory as the album files
	 * 
	 * @param autoSaveFilename
	 * @return if the call was successful or not
	 */

	private static boolean saveAlbumArtFile(Album album, Bitmap bmp,
			String autoSaveFilename) {

		// album.getPath() is the directory found by AlbumUtils. An existing file of this name is
		// overwritten.
		String fullPath = album.getPath() + File.separator + autoSaveFilename;
		LogUtil.i(TAG, "Saving: " + fullPath);
		try {
			File albumArtFile = new File(fullPath);
			FileOutputStream fos = new FileOutputStream(albumArtFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			return true;
		} catch (IOException e) {
			LogUtil.e(TAG, "Unable to save " + fullPath);
		}
		return false;
	}

	public static void clearArtwork(Context context, Album album,
			boolean autosave, String autoSaveFilename) {
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(ARTWORK_URI, album.getId());
		// The media store entry is always removed. The file is removed only with autosave, and
		// only if it has the current file name.
		res.delete(uri, null, null);

		if (autosave) {
			File albumart = new File(album.getPath() + File.separator
					+ autoSaveFilename);
			if (albumart.exists()) {
				LogUtil.i(TAG, "Deleting: " + albumart.getPath());
				albumart.delete();
			}
		}

	}

	public static void clearAllArtwork(Context context, List<Album> albums,
			boolean autosave, String autoSaveFilename) {
		for (Album album : albums) {
			clearArtwork(context, album, autosave, autoSaveFilename);
		}
	}

}
