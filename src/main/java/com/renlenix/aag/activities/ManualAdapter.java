package com.renlenix.aag.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlenix.aag.R;
import com.renlenix.aag.model.Album;

import java.util.List;

/**
 * Rows of the albums that a manual search found: name and artist.
 */
public class ManualAdapter extends BaseAdapter {

	private List<Album> albums;

	protected final Context context;

	public ManualAdapter(List<Album> albums, Context context) {
		this.albums = albums;
		this.context = context;
	}

	public void setAlbums(List<Album> albums) {
		this.albums = albums;
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getRow(R.layout.manual_row, position, convertView, parent);
	}

	/**
	 * Inflates the row layout unless a row is handed back, and shows the album's name and artist.
	 */
	protected View getRow(int layout, int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		Album album = albums.get(position);
		((TextView) row.findViewById(R.id.row_album)).setText(album.getName());
		((TextView) row.findViewById(R.id.row_artist)).setText(album.getArtist());
		return row;
	}
}
