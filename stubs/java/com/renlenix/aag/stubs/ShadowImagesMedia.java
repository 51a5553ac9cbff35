package com.renlenix.aag.stubs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's MediaStore.Images.Media.getBitmap (Robolectric's own returns a blank
 * bitmap): reads the picked image through the content resolver and decodes it.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {

	@Implementation
	protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
		InputStream input = cr.openInputStream(url);
		try {
			return BitmapFactory.decodeStream(input);
		} finally {
			input.close();
		}
	}
}
