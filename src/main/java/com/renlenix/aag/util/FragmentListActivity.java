package com.renlenix.aag.util;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * An activity whose layout holds a list (id android.R.id.list); a tapped row reaches
 * onListItemClick.
 */
public abstract class FragmentListActivity extends Activity {

	private ListView listView;

	/**
	 * The layout that the activity shows.
	 */
	protected abstract int getSupportLayoutResourceId();

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(listView, view, position, id);
			}
		});
	}

	public ListView getListView() {
		return listView;
	}

	public void setListAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
}
