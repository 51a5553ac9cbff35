/*
 * Downloads an image over a URL connection and decodes it to a Bitmap, returning null when the URL
 * is malformed, the connection or read fails, or the data cannot be decoded.
 */
package com.renlenix.aag.util.bitmapfetchers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renlenix.aag.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class BitmapFetcher {
	private static final String TAG = BitmapFetcher.class.getName();

	/**
	 * Both timeouts are in milliseconds, so connecting and each blocking read wait at most 10
	 * seconds.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 10000;

	public static Bitmap getBitmap(String urlString) {
		Bitmap bitmap = null;
		LogUtil.i(TAG, "Fethcing bitmap from url: " + urlString);

		boolean closeStream = false;
		InputStream is = null;
		try {
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();
			conn.setUseCaches(true);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);

			conn.connect();
			int bytes = conn.getContentLength();
			LogUtil.i(TAG, "content-length=" + bytes);

			is = conn.getInputStream();
			if (is != null) {
				// The flag is set only once a stream exists, so the finally block closes a stream
				// that was actually opened and never dereferences a null one.
				closeStream = true;
				FlushedInputStream fis = new FlushedInputStream(is);
				bitmap = BitmapFactory.decodeStream(fis);
			}
		} catch (MalformedURLException e) {
			LogUtil.e(TAG, "Unable to retrieve image for " + urlString, e);
		} catch (IOException e) {
			LogUtil.e(TAG, "Unable to retrieve image for " + urlString, e);
		} finally {
			if (closeStream) {
				try {
					is.close();
				} catch (IOException e) {
					LogUtil.e(TAG, "Problem closing input stream.", e);
				}
			}
		}
		return bitmap;
	}
}
