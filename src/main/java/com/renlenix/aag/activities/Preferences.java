/*
 * Shows the settings screen from R.xml.preferences and attaches actions to some entries. Switching
 * auto lookup starts or stops the Alarm, and clicking other entries opens the store, rescans
 * storage, shows Terms or opens a forum page in a browser. The public key constants name the
 * stored values, which other classes such as ManualSearch read from the default SharedPreferences.
 */
package com.renlenix.aag.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.renlenix.aag.R;
import com.renlenix.aag.artfetcher.autofetcher.Alarm;

/**
 * Displays preferences to the user.
 * 
 */
public class Preferences extends PreferenceActivity {

    /**
     * findPreference looks entries up by these keys, so they must match the keys in the
     * preferences XML; an unmatched key makes findPreference return null and the listener setup
     * below fails.
     */
    public static final String PREFERENCE_AUTO_LOOKUP = "preference_auto_lookup";
    public static final String PREFERENCE_SHOW_PRO_KEY_PROMPT = "preference_show_pro_key_prompt";
    public static final String PREFERENCE_PROCESSED_ALBUMIDS = "preference_processed_albumids";
    public static final String PREFERENCE_STRICT_MATCHING = "preference_strict_matching";
    public static final String PREFERENCE_PRO_KEY = "preference_pro_key";
    public static final String PREFERENCE_SCAN = "preference_scan";
    public static final String PREFERENCE_TERMS = "preference_terms";
    public static final String PREFERENCE_AUTO_SAVE = "preference_auto_save";
    public static final String PREFERENCE_AUTO_SAVE_FILENAME = "preference_auto_save_filename";
    public static final String PREFERENCE_FORUM = "preference_forum";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // The Alarm is started or stopped as soon as the checkbox changes, not when the screen
        // closes.
        CheckBoxPreference autoLookupPreference = (CheckBoxPreference) findPreference(PREFERENCE_AUTO_LOOKUP);
        autoLookupPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue holds the checkbox's new state; returning true lets the preference
                // store it.
                boolean autoLookup = ((Boolean) newValue).booleanValue();
                if (autoLookup) {
                    Alarm.startAlarm(getApplicationContext());
                } else {
                    Alarm.stopAlarm(getApplicationContext());
                }
                return true;
            }
        });

        Preference proKey = findPreference(PREFERENCE_PRO_KEY);
        proKey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Opens the store app's search for the pro package.
                Uri uri = Uri.parse("market://search?q=pname:com.renlenix.aag.pro");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
        });

        Preference scan = findPreference(PREFERENCE_SCAN);
        scan.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // From KitKat on, apps may not send ACTION_MEDIA_MOUNTED, so the rescan is refused
                // with a message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Toast.makeText(Preferences.this, "Scan not available on KitKat and above", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(Preferences.this, "Rescanning Sdcard", Toast.LENGTH_SHORT).show();
                    Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
                }
                return true;
            }
        });

        Preference terms = findPreference(PREFERENCE_TERMS);
        terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the Terms screen, which shows the terms text from the app assets.
                startActivity(new Intent(Preferences.this, Terms.class));
                return true;
            }
        });

        Preference forum = findPreference(PREFERENCE_FORUM);
        forum.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the forum page in whichever app handles the view Intent.
                Uri uri = Uri.parse("http://forum.example/");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;

            }
        });
    }

}
