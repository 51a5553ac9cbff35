/*
 * Main screen listing the device's albums. From here the user can queue every album without
 * artwork for background fetching, or clear artwork for all albums or for one. A single album's
 * art can also be set from a manual search or from an image picked on the SD card. The album last
 * tapped or long-pressed is kept in clicked, which the dialogs, the manual search intent and
 * onActivityResult all read. The album list is reloaded on each resume. populateHandler is
 * registered with ArtworkFetcherService while the screen is resumed and removed on pause.
 */
package com.renlenix.aag.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlenix.aag.GrabberApplication;
import com.renlenix.aag.R;
import com.renlenix.aag.artfetcher.AlbumQueue;
import com.renlenix.aag.artfetcher.AlbumUtils;
import com.renlenix.aag.artfetcher.ArtworkFetcherService;
import com.renlenix.aag.artfetcher.ArtworkManager;
import com.renlenix.aag.model.Album;
import com.renlenix.aag.model.AlbumArtSource;
import com.renlenix.aag.util.FragmentListActivity;
import com.renlenix.aag.util.LogUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Albums extends FragmentListActivity {

    /**
     * These request codes tell the two startActivityForResult callers apart in onActivityResult.
     */
    private static final int SDCARD_REQUEST_CODE = 992;
    private static final int MANUAL_SEARCH_REQUEST_CODE = 993;

	private static final String TAG = Albums.class.getName();

	private AlbumsAdapter adapter;

	/**
	 * Set by a tap or a long press before DIALOG_MANUAL or DIALOG_CONFIRM_CLEAR_SINGLE is shown.
	 * It stays set afterwards, so a later activity result still applies to this album.
	 */
	private Album clicked;

	private List<Album> albums = new ArrayList<Album>();

	/**
	 * Set on the UI thread before AddAlbumsToQueueThread starts. That thread's finally block
	 * clears it, so the grab button stops reporting "Already grabbing" once the scan ends.
	 */
	private boolean fetching = false;

	private TextView empty;

	private static final int DIALOG_MANUAL = 0;

	private static final int DIALOG_CONFIRM_CLEAR = 1;

	private static final int DIALOG_CONFIRM_CLEAR_SINGLE = 2;

	private SharedPreferences prefs;

	private RelativeLayout upgrade;

	private ProgressDialog clearingDialog;

	private FrameLayout adContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.albums);

		adContainer = (FrameLayout) findViewById(R.id.ad_container);
		empty = (TextView) findViewById(R.id.empty);
		prefs = PreferenceManager.getDefaultSharedPreferences(Albums.this);
		
		// The adapter starts with the empty initial list. onResume hands it the freshly loaded
		// list.
		adapter = new AlbumsAdapter(albums, getApplicationContext());
		setListAdapter(adapter);

		TextView fetchArtworkButton = (TextView) findViewById(R.id.button_grab);
		fetchArtworkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new scan starts only when no scan is running and AlbumQueue is empty. This
				// keeps a second scan from overlapping a fetch still in progress.
				if (!fetching && AlbumQueue.count() == 0) {
					Toast.makeText(Albums.this, "Grabbing missing artwork.", Toast.LENGTH_SHORT).show();
					fetching = true;
					new AddAlbumsToQueueThread().start();
				} else {
					Toast.makeText(Albums.this, "Already grabbing artwork.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		TextView prefsButton = (TextView) findViewById(R.id.button_prefs);
		prefsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Albums.this, Preferences.class);
				startActivity(i);
			}
		});

		TextView clearButton = (TextView) findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing the cached dialog forces onCreateDialog to rebuild it. The message then
				// reflects the current auto-save setting and file name.
				removeDialog(DIALOG_CONFIRM_CLEAR);
				showDialog(DIALOG_CONFIRM_CLEAR);
			}
		});

		this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				clicked = (Album) adapter.getItem(position);
				removeDialog(DIALOG_CONFIRM_CLEAR_SINGLE);
				showDialog(DIALOG_CONFIRM_CLEAR_SINGLE);
				return true;
			}
		});

		upgrade = (RelativeLayout) findViewById(R.id.upgrade);
		boolean showProKeyPrompt = prefs.getBoolean("preference_show_pro_key_prompt", true);
		// The upgrade banner is hidden if the user dismissed it before, or if the pro package is
		// installed.
		if (!showProKeyPrompt || GrabberApplication.isProVersionPresent(this)) {
			upgrade.setVisibility(View.GONE);
		} else {
			upgrade.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse("market://search?q=pname:com.renlenix.aag.pro");
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
				}
			});
		}
		Button hideButton = (Button) findViewById(R.id.button_hide);
		hideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upgrade.setVisibility(View.GONE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("preference_show_pro_key_prompt", false);
				// commit writes the preference synchronously, so the banner stays hidden on the
				// next onCreate.
				editor.commit();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with addHandler in onResume under the same TAG key, so service updates stop
		// reaching this screen while it is paused.
		ArtworkFetcherService.removeHandler(TAG);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Checked on every resume, so installing the pro package while the screen is in the
		// background hides the ads on return.
		if (GrabberApplication.isProVersionPresent(this)) {
			adContainer.setVisibility(View.GONE);
		} else {
			adContainer.setVisibility(View.VISIBLE);
		}

		// getAllAlbums assigns a new list to albums, or keeps the old one on IOException. The
		// adapter still holds the earlier list, so it must be given the new one before being
		// notified.
		getAllAlbums();

		adapter.setAlbums(albums);
		adapter.notifyDataSetChanged();

		if (albums.size() == 0) {
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.GONE);
		}

		ArtworkFetcherService.addHandler(populateHandler, TAG);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		clicked = (Album) adapter.getItem(position);
		// No removeDialog here, because the option list does not depend on clicked and the cached
		// dialog can be reused.
		showDialog(DIALOG_MANUAL);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		AlertDialog dialog = null;
		switch (dialogId) {
		case DIALOG_MANUAL:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Choose image from:");
			builder.setItems(R.array.manualOptions, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// item is the index into R.array.manualOptions: 0 searches LASTFM, 1 searches
					// MUSICBRAINZ, 2 opens the image picker.
					switch (item) {
					case 0:
						startManualSearchActivity(AlbumArtSource.LASTFM);
						break;
					case 1:
						startManualSearchActivity(AlbumArtSource.MUSICBRAINZ);
						break;
					case 2:
						pickImageFromSdCard();
						break;
					}
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_CONFIRM_CLEAR:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Clear All Album Art?");

			// Read when the dialog is built, and only to word the message. The clearing thread
			// reads the setting again when the user confirms.
			final boolean autoSave = prefs.getBoolean("preference_auto_save", false);
			String message = "This will clear all album art from your phone's internal database.";
			if (autoSave) {
				message += "\n\n" + getAutoSaveFilename() + " files will also be cleared.";
			}
			alertDialog.setMessage(message);
			alertDialog.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The progress dialog is shown on the UI thread while clearing runs on a
					// background thread. dismissClearingHandler brings the dismissal back to the
					// UI thread.
					clearingDialog = ProgressDialog.show(Albums.this, "", "Clearing album art...", true);
					new Thread(new Runnable() {

						@Override
						public void run() {
							boolean autoSave = prefs.getBoolean("preference_auto_save", false);
							ArtworkManager.clearAllArtwork(getApplicationContext(), albums, autoSave,
									getAutoSaveFilename());
							// The message carries no data; its arrival alone signals that clearing
							// has finished.
							dismissClearingHandler.sendEmptyMessage(0);

						}
					}).start();
				}
			});

			alertDialog.setNegativeButton("Cancel", null);
			dialog = alertDialog.create();
			break;
		case DIALOG_CONFIRM_CLEAR_SINGLE:
			alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Clear album art?");

			// If clicked is null, the dialog shows only its title with an empty message.
			message = "";
			if (clicked != null) {
				message = "This will clear the album art for " + clicked.getName() + ".";
			}
			alertDialog.setMessage(message);
			alertDialog.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					boolean autoSave = prefs.getBoolean("preference_auto_save", false);
					// Unlike clear-all, this runs synchronously on the UI thread, then refreshes
					// the list and shows a toast.
					ArtworkManager.clearArtwork(Albums.this, clicked, autoSave, getAutoSaveFilename());
					adapter.notifyDataSetChanged();
					Toast.makeText(Albums.this, "Artwork cleared.", Toast.LENGTH_SHORT).show();
				}
			});

			alertDialog.setNegativeButton("Cancel", null);
			dialog = alertDialog.create();
			break;
		}
		return dialog;
	}

	/**
	 * Example: a stored "  cover.jpg " becomes "cover.jpg", while a blank or all-space value falls
	 * back to "AlbumArt.jpg".
	 */
	private String getAutoSaveFilename() {
		String fileName = prefs.getString("preference_auto_save_filename", "AlbumArt.jpg");
		fileName = fileName.trim();
		if (fileName.length() == 0) {
			fileName = "AlbumArt.jpg";
		}
		return fileName;
	}

	private void pickImageFromSdCard() {
		// The picked image's content URI comes back in onActivityResult under SDCARD_REQUEST_CODE.
		Intent imagePicker = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(imagePicker, SDCARD_REQUEST_CODE);

	}

	private void startManualSearchActivity(AlbumArtSource source) {
		Intent intent = new Intent(this, ManualSearch.class);
		intent.putExtra("extra_album_art_source", source.toString());
		intent.putExtra("extra_album", clicked);
		// onActivityResult treats only SDCARD_REQUEST_CODE specially; any other OK result just
		// refreshes the list.
		startActivityForResult(intent, MANUAL_SEARCH_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.i(TAG, "result for " + requestCode + " : " + resultCode);
		// Cancelled or failed results are ignored entirely, with no list refresh.
		if (resultCode == Activity.RESULT_OK) {
		    if (requestCode == SDCARD_REQUEST_CODE) {
		        Uri uri = data.getData();
		        try {
                    // Decodes the full chosen image. It is written as clicked's artwork and then
                    // recycled to free its pixel memory, so the bitmap must not be used after
                    // recycle.
                    Bitmap bitmap =  MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
		            if (bitmap != null && clicked != null) {
		                boolean autoSave = prefs.getBoolean("preference_auto_save", false);
                        ArtworkManager.writeArtwork(this, bitmap, clicked, autoSave, getAutoSaveFilename());
                        bitmap.recycle();
		            } else {
		                Toast.makeText(this, "Unable to read image.", Toast.LENGTH_SHORT).show();
		            }
                } catch (FileNotFoundException e) {
                    LogUtil.e(TAG, "Unable to getBitmap", e);
                    Toast.makeText(this, "Unable to read image - not found.", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    LogUtil.e(TAG, "Unable to getBitmap", e);
                    Toast.makeText(this, "Unable to read image - io error.", Toast.LENGTH_SHORT).show();
		        }
		    }
			// Runs for any OK result, including the manual search, so the list redraws with any
			// new artwork.
			adapter.notifyDataSetInvalidated();
		}
	}

	private void getAllAlbums() {
		try {
			albums = AlbumUtils.getAlbums(this);
		} catch (IOException e) {
			Toast.makeText(this, "Unable to read albums... check SDCard is present", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs off the UI thread. It probes each album for existing artwork and queues those without
	 * any that are not already queued. Each queued id is appended to the comma-separated
	 * "preference_processed_albumids" setting. Example: starting from the default ",", queuing ids
	 * 12 then 40 stores ",,12" and then ",,12,40".
	 */
	private class AddAlbumsToQueueThread extends Thread {

		@Override
		public void run() {
			try {
				boolean added = false;
				for (Album album : albums) {
				    // A 5x5 decode serves as a cheap presence check; a null result means the album
				    // has no artwork. Bitmaps that do exist are recycled at once.
				    Bitmap bmp = ArtworkManager.getArtworkQuick(getApplicationContext(), album.getId(), 5, 5);
					if (bmp == null) {
						if (!AlbumQueue.contains(album.getId())) {
							AlbumQueue.addToQueue(album);
							added = true;
							String alreadyProcessedAlbumIds = prefs.getString("preference_processed_albumids", ",");
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("preference_processed_albumids", alreadyProcessedAlbumIds + "," + album.getId());
							editor.commit();
						}
					} else {
					    bmp.recycle();
					}
				}
				// The fetcher service starts only if something was queued. Otherwise the toast
				// goes through toastHandler, because this is not the UI thread.
				if (added) {
					Intent i = new Intent(getApplicationContext(), ArtworkFetcherService.class);
					startService(i);
				} else {
					Message m = toastHandler.obtainMessage();
					m.obj = "No albums are missing artwork.";
					toastHandler.sendMessage(m);
				}
			} finally {
				// In finally, so an exception during the scan still re-enables the grab button.
				fetching = false;
			}
		}

	}

	/**
	 * Each Handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs on the UI thread and may touch views.
	 */
	public Handler populateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		}
	};

	public Handler dismissClearingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// clearingDialog was assigned before the clearing thread started, so it is set by the
			// time this message arrives.
			clearingDialog.dismiss();
			adapter.notifyDataSetInvalidated();
		}
	};

	public Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String s = (String) msg.obj;
			Toast.makeText(Albums.this, s, Toast.LENGTH_SHORT).show();
		}
	};

    /**
     * Returns the same layout that onCreate passes to setContentView.
     */
    @Override
    protected int getSupportLayoutResourceId() {
        return R.layout.albums;
    }
}
