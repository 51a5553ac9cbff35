/*
 * Lets the user search an online album-art source for one album, preview a chosen cover and write
 * it as that album's artwork. The album and the source come from the launching Intent. onCreate
 * runs a first search on the artist, and the Go button reruns it with the edit box text in the
 * mode picked from the dropdown. Searches and cover downloads run on plain background threads that
 * write the shared albums and previewAlbumArt fields, then post to the Handlers, which update the
 * views on the main thread. Confirming the preview dialog writes the artwork and finishes with
 * RESULT_OK.
 */
package com.renlenix.aag.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renlenix.aag.GrabberApplication;
import com.renlenix.aag.R;
import com.renlenix.aag.artfetcher.ArtworkManager;
import com.renlenix.aag.external.ClientException;
import com.renlenix.aag.external.lastfm.AlbumSearch;
import com.renlenix.aag.external.lastfm.LastFmAlbumArtFetcher;
import com.renlenix.aag.external.musicbrainz.MusicBrainzAlbumArtFetcher;
import com.renlenix.aag.external.musicbrainz.ReleasesSearch;
import com.renlenix.aag.model.Album;
import com.renlenix.aag.model.AlbumArtSource;
import com.renlenix.aag.util.FragmentListActivity;
import com.renlenix.aag.util.LogUtil;
import com.renlenix.aag.util.bitmapfetchers.BitmapFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Pop up activity for manually searching the album art.
 * 
 */
public class ManualSearch extends FragmentListActivity {

    /**
     * Id passed to showDialog and removeDialog and matched in onCreateDialog for the preview
     * confirmation dialog.
     */
    private static final int DIALOG_SET_ALBUM = 0;

    /**
     * Dropdown entries: position 0 maps to ARTIST mode and any other position to ALBUM mode in the
     * selection listener.
     */
    private static final String[] SEARCH_TYPE_ITEMS = new String[] { "Search by Artist", "Search by Album" };

    /**
     * Intent extra carrying the serializable Album whose art is being replaced; onCreate uses it
     * without a null check, so the launcher must supply it.
     */
    public static final String EXTRA_ALBUM = "extra_album";

    /**
     * Intent extra holding the name of an AlbumArtSource constant; it goes to valueOf, so a
     * missing or unknown name throws while the activity is created.
     */
    public static final String EXTRA_ALBUM_ART_SOURCE = "extra_album_art_source";

    private static final String TAG = ManualSearch.class.getName();

    private FrameLayout adContainer;

    private ProgressBar spinner;

    private TextView empty;

    private EditText editText;

    /**
     * Term of the latest accepted search, taken trimmed from the edit box on each Go tap.
     */
    private String searchTerm;

    private ManualAdapter adapter;

    /**
     * Current results, replaced by the search thread and handed to the adapter by populateHandler.
     */
    private List<Album> albums = new ArrayList<Album>();

    /**
     * True from the start of a search until its thread finishes; while set, the Go button refuses
     * new searches.
     */
    private boolean fetching = false;

    private Album album;

    private AlbumArtSource albumArtSource;

    /**
     * Result tapped most recently; FetchPreviewThread downloads its large image.
     */
    private Album clicked;

    /**
     * Downloaded cover shown in the preview dialog and written when the user taps Set.
     */
    private Bitmap previewAlbumArt = null;

    private SharedPreferences prefs;

    /**
     * Together with albumArtSource, chooses which search call the thread makes; starts as ARTIST
     * to match the first search on the artist name.
     */
    private SearchMode searchMode = SearchMode.ARTIST;

    /**
     * The Handlers are created with the activity on the main thread, so their messages run there;
     * the search thread posts here after replacing albums, and the adapter then shows the new
     * list.
     */
    public Handler populateHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            adapter.setAlbums(albums);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Posted after every search, success or failure: hides the progress spinner and shows the
     * empty text only when no albums came back.
     */
    public Handler dismissSearchHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            spinner.setVisibility(View.GONE);
            if (albums.size() == 0) {
                empty.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Shows a toast with the text under the "message" key of the message's data bundle, so worker
     * threads can report errors.
     */
    public Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            String message = msg.getData().getString("message");
            Toast.makeText(ManualSearch.this, message, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * onCreateDialog reads previewAlbumArt only when it builds the dialog, so the old dialog is
     * removed first to make it show the newest cover; nothing is shown once the activity is
     * finishing.
     */
    public Handler showSetPreviewHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (!isFinishing()) {
                removeDialog(DIALOG_SET_ALBUM);
                showDialog(DIALOG_SET_ALBUM);
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manual_search);
        adContainer = (FrameLayout) findViewById(R.id.ad_container);

        spinner = (ProgressBar) findViewById(R.id.spinner);
        spinner.setVisibility(View.GONE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        empty = (TextView) findViewById(R.id.empty);
        editText = (EditText) findViewById(R.id.artist_name);

        album = (Album) getIntent().getSerializableExtra(EXTRA_ALBUM);
        albumArtSource = AlbumArtSource.valueOf(getIntent().getStringExtra(EXTRA_ALBUM_ART_SOURCE));

        adapter = new ManualAdapter(albums, getApplicationContext());
        setListAdapter(adapter);

        // Do initial search for text in box
        searchTerm = album.getArtist();

        // The first search always uses the album's artist in the default ARTIST mode.
        fetchAlbumsOnThread(searchTerm);

        Button searchButton = (Button) findViewById(R.id.button_go);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!fetching) {
                    // Trimmed so that whitespace-only input counts as empty and is rejected below.
                    searchTerm = editText.getText().toString().trim();

                    if (searchTerm.length() > 0) {
                        if (searchMode == SearchMode.ARTIST) {
                            Toast.makeText(ManualSearch.this, "Searching for albums by " + searchTerm, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(ManualSearch.this, "Searching for albums called " + searchTerm, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        fetchAlbumsOnThread(searchTerm);
                    } else {
                        Toast.makeText(ManualSearch.this, "Artist name is empty.", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(ManualSearch.this, "Search already in progress... please wait.", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        TextView subtitle = (TextView) findViewById(R.id.subtitle);
        // Shows "name | artist"; focus is requested so the marquee can scroll the text once when
        // it is too long.
        subtitle.setText(album.getName() + " | " + album.getArtist());
        subtitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        subtitle.setMarqueeRepeatLimit(1);
        subtitle.setFocusableInTouchMode(true);
        subtitle.requestFocus();

        Spinner searchTypeSpinner = (Spinner) findViewById(R.id.search_type_spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                SEARCH_TYPE_ITEMS);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchTypeSpinner.setAdapter(spinnerAdapter);
        searchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Changing the mode also overwrites the edit box with the album's artist or name;
                // the new mode takes effect on the next Go tap.
                if (pos == 0) {
                    searchMode = SearchMode.ARTIST;
                    editText.setText(album.getArtist());
                    editText.setHint("Artist Name");
                } else {
                    searchMode = SearchMode.ALBUM;
                    editText.setText(album.getName());
                    editText.setHint("Album Name");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                LogUtil.i(TAG, "Nothing selected");
            }
        });

    }

    /**
     * Sets albums to empty, shows the spinner, creates a thread to fetch the albums and then dismiss the spinner
     * 
     * @param searchTerm
     */
    private void fetchAlbumsOnThread(final String searchTerm) {
        spinner.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);

        // Empties the visible list before the request so old results are not shown while the new
        // search runs.
        albums = new ArrayList<Album>();
        adapter.setAlbums(albums);
        adapter.notifyDataSetChanged();

        // Set here on the main thread, so a second tap on Go is refused before the thread runs.
        fetching = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Picks the call from source and mode; for a source other than LASTFM or
                    // MUSICBRAINZ no branch matches and albums stays the empty list set above.
                    if (albumArtSource == AlbumArtSource.LASTFM && searchMode == SearchMode.ARTIST) {
                        albums = new LastFmAlbumArtFetcher().fetchAlbums(searchTerm);
                    } else if (albumArtSource == AlbumArtSource.LASTFM && searchMode == SearchMode.ALBUM) {
                        albums = AlbumSearch.searchAlbums(searchTerm);
                    } else if (albumArtSource == AlbumArtSource.MUSICBRAINZ && searchMode == SearchMode.ARTIST) {
                        albums = new MusicBrainzAlbumArtFetcher().fetchAlbums(searchTerm);
                    } else if (albumArtSource == AlbumArtSource.MUSICBRAINZ && searchMode == SearchMode.ALBUM) {
                        albums = ReleasesSearch.searchAlbums(searchTerm);
                    }

                    // Sent only when the call returns; a ClientException skips it and sends a
                    // toast message instead.
                    populateHandler.sendEmptyMessage(0);
                } catch (ClientException e) {
                    String message = "Unable to fetch albums for " + searchTerm;
                    LogUtil.e(TAG, message, e);
                    Message msg = toastHandler.obtainMessage();
                    msg.getData().putString("message", message);
                    toastHandler.sendMessage(msg);
                } finally {
                    // In finally so that the spinner is hidden and the Go button unlocked even
                    // when the fetch throws.
                    dismissSearchHandler.sendEmptyMessage(0);
                    fetching = false;
                }

            }
        }).start();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Setup ads
     */
    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so the ad container's visibility follows whether the pro
        // version is installed.
        if (GrabberApplication.isProVersionPresent(this)) {
            adContainer.setVisibility(View.GONE);
        } else {
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When user taps on result, tell them we're fetching and then start thread to get image.
     */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        Toast.makeText(this, "Fetching cover...", Toast.LENGTH_SHORT).show();
        // Stored before the thread starts, because FetchPreviewThread reads the clicked album from
        // this field.
        clicked = (Album) adapter.getItem(position);
        new FetchPreviewThread().start();
        return;
    }

    /**
     * Create preview albumart dialog whencalled.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Any id other than DIALOG_SET_ALBUM returns null.
        Dialog dialog = null;

        switch (id) {
        case DIALOG_SET_ALBUM:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Set Album Art?");

            LayoutInflater factory = LayoutInflater.from(this);
            final LinearLayout albumArtLayout = (LinearLayout) factory.inflate(R.layout.album_art, null);
            ImageView previewView = (ImageView) albumArtLayout.findViewById(R.id.album_art);
            previewView.setImageBitmap(previewAlbumArt);
            builder.setView(albumArtLayout);

            builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The auto-save flag and filename are read only when Set is tapped and passed
                    // to ArtworkManager.writeArtwork with the previewed bitmap and the album from
                    // the Intent.
                    boolean autoSave = prefs.getBoolean(Preferences.PREFERENCE_AUTO_SAVE, false);
                    ArtworkManager.writeArtwork(ManualSearch.this, previewAlbumArt, album, autoSave,
                            getAutoSaveFilename());
                    Toast.makeText(ManualSearch.this, "Album art set.", Toast.LENGTH_SHORT).show();
                    // RESULT_OK tells the caller that art was set before the activity closes.
                    setResult(RESULT_OK);
                    finish();
                }

            });
            // A null listener makes Cancel only dismiss the dialog, leaving the search screen
            // open.
            builder.setNegativeButton("Cancel", null);

            dialog = builder.create();
            break;
        default:
            break;
        }
        return dialog;
    }

    @Override
    protected int getSupportLayoutResourceId() {
        return R.layout.manual_search;
    }

    /**
     * Falls back to AlbumArt.jpg for a blank setting; for example "  cover.png " gives "cover.png"
     * and "   " gives "AlbumArt.jpg".
     */
    private String getAutoSaveFilename() {
        String autoSaveFilename = prefs.getString(Preferences.PREFERENCE_AUTO_SAVE_FILENAME, "AlbumArt.jpg");
        autoSaveFilename = autoSaveFilename.trim();
        if (autoSaveFilename.length() == 0) {
            autoSaveFilename = "AlbumArt.jpg";
        }
        return autoSaveFilename;
    }

    /**
     * Thread to fetch the album art of the clicked album and show it in the preview dialog.
     */
    private class FetchPreviewThread extends Thread {
        /**
         * Runs off the main thread because it downloads the image, and reports back only through
         * toastHandler or showSetPreviewHandler.
         */
        @Override
        public void run() {
            if (clicked != null) {
                previewAlbumArt = BitmapFetcher.getBitmap(clicked.getLargeImageUrl());

                // A null bitmap, or one of 10 pixels or less on either side (for example 10x300),
                // is reported as a failed fetch and no dialog opens.
                if (previewAlbumArt == null || previewAlbumArt.getHeight() <= 10 || previewAlbumArt.getWidth() <= 10) {
                    String message = "Unable to fetch album art.";
                    LogUtil.e(TAG, message);
                    Message msg = toastHandler.obtainMessage();
                    msg.getData().putString("message", message);
                    toastHandler.sendMessage(msg);
                } else {
                    showSetPreviewHandler.sendEmptyMessage(0);
                }
            }

        }
    }

    /**
     * Search modes chosen by the dropdown: by artist name or by album title.
     */
    private enum SearchMode {
        ARTIST, ALBUM
    }
}
