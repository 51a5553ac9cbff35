/*
 * Extends the search-result row adapter so each row of the device's album list also shows a cover.
 * getRow fills in the name and artist and recycles the row. A square bitmap is then looked up by
 * album id, with a placeholder drawable when none comes back.
 */
package com.renlenix.aag.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renlenix.aag.R;
import com.renlenix.aag.artfetcher.ArtworkManager;
import com.renlenix.aag.model.Album;

import java.util.List;

/**
 * Rows of the device's albums: name, artist and the cover, or a placeholder when it has none.
 */
public class AlbumsAdapter extends ManualAdapter {

	private static final int COVER_SIZE = 96;

	public AlbumsAdapter(List<Album> albums, Context context) {
		super(albums, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = getRow(R.layout.album_row, position, convertView, parent);
		Album album = (Album) getItem(position);
		// A null result means no cover is stored for this album id.
		Bitmap cover = ArtworkManager.getArtworkQuick(context, album.getId(), COVER_SIZE, COVER_SIZE);
		ImageView coverView = (ImageView) row.findViewById(R.id.row_cover);
		// The else branch matters because rows are recycled: without it, a reused row would keep
		// the previous album's cover.
		if (cover != null) {
			coverView.setImageBitmap(cover);
		} else {
			coverView.setImageResource(R.drawable.no_cover);
		}
		return row;
	}
}
