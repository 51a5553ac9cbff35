/*
 * Tests the Preferences screen reached from the Albums settings button. Turning auto lookup on
 * schedules a daily repeating alarm, and turning it off cancels it, including one left from an
 * earlier process. The pro, scan and forum items, and the terms item with the screen it opens, are
 * checked through their click listeners.
 */
package com.renlenix.aag.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.TextView;

import com.renlenix.aag.AppTest;
import com.renlenix.aag.R;
import com.renlenix.aag.artfetcher.autofetcher.AlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PreferencesTest extends AppTest {

	@SuppressWarnings("deprecation")
	private Intent click(Preferences preferences, String key) {
		Preference preference = preferences.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return shadowOf(preferences).getNextStartedActivity();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void preferencesStartAndStopTheAlarmAndOpenTheirPages() {
		Albums albums = Robolectric.buildActivity(Albums.class).setup().get();
		albums.findViewById(R.id.button_prefs).performClick();
		// The screen is built from the intent the Albums settings button started.
		Preferences preferences = Robolectric.buildActivity(Preferences.class,
				shadowOf(albums).getNextStartedActivity()).setup().get();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Preference autoLookup = preferences.findPreference(Preferences.PREFERENCE_AUTO_LOOKUP);
		autoLookup.getOnPreferenceChangeListener().onPreferenceChange(autoLookup, true);
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day between runs.
		assertEquals(24 * 60 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().interval);
		autoLookup.getOnPreferenceChangeListener().onPreferenceChange(autoLookup, false);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		// The daily alarm that the app set in an earlier process is still registered.
		alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_DAY,
				PendingIntent.getBroadcast(app, 0, new Intent(app, AlarmReceiver.class), 0));
		// Turning the preference off again must cancel that alarm, which is matched by the same
		// broadcast intent to AlarmReceiver.
		autoLookup.getOnPreferenceChangeListener().onPreferenceChange(autoLookup, false);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		assertEquals(Uri.parse("market://search?q=pname:com.renlenix.aag.pro"),
				click(preferences, Preferences.PREFERENCE_PRO_KEY).getData());
		// On KitKat and above the scan item starts nothing and only toasts.
		assertNull(click(preferences, Preferences.PREFERENCE_SCAN));
		assertEquals("Scan not available on KitKat and above", ShadowToast.getTextOfLatestToast());
		assertEquals(Uri.parse("http://forum.example/"), click(preferences, Preferences.PREFERENCE_FORUM).getData());
	}

	@Test
	public void theTermsItemShowsTheTerms() {
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		Intent terms = click(preferences, Preferences.PREFERENCE_TERMS);
		Terms screen = Robolectric.buildActivity(Terms.class, terms).setup().get();
		// 72 is exactly the length of the heading, the blank line and the first sentence, so the
		// rest of the terms text can change without breaking the test.
		assertEquals("Terms of use\n\nThis app sets album cover art for the music on your phone.",
				((TextView) screen.findViewById(R.id.terms)).getText().toString().substring(0, 72));
	}
}
