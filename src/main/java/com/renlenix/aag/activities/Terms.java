/*
 * Shows the terms text, loaded from the terms.txt asset, in a TextView on a dithered window.
 */
package com.renlenix.aag.activities;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.renlenix.aag.R;
import com.renlenix.aag.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class Terms extends Activity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// The later RGBA_8888 format is the one the window keeps, and dithering is turned on with
		// it.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		TextView terms = (TextView) findViewById(R.id.terms);
		terms.setText(getTerms());
	}

	/**
	 * Reads the whole asset and removes carriage returns so that CRLF line ends show as single
	 * newlines; on an IOException it logs and returns empty text.
	 */
	private String getTerms() {
		String text = "";
		InputStream in = null;
		try {
			in = getAssets().open("terms.txt");
			text = IOUtils.toString(in).replaceAll("\r", "");
		} catch (IOException e) {
			LogUtil.e(getClass().getSimpleName(), "Unable to get terms", e);
		} finally {
			// closeQuietly also accepts the null stream left when open fails, so this line is safe
			// to run in both cases.
			IOUtils.closeQuietly(in);
		}
		return text;
	}
}
