/*
 * Application subclass that runs once per process start. It records the platform WebView user
 * agent in a static field that getUserAgent exposes, and schedules automatic artwork lookup
 * through Alarm when the "preference_auto_lookup" setting is on. It also offers a static check for
 * whether the separate pro package is installed.
 */
package com.renlenix.aag;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.renlenix.aag.artfetcher.autofetcher.Alarm;
import com.renlenix.aag.util.LogUtil;

/**
 * Represents this application
 *
 */
public class GrabberApplication extends Application {

    private static final String TAG = GrabberApplication.class.getName();
    private static String userAgent = "tst";

    public void onCreate() {
        // A throwaway WebView is built only to read its default user agent string. Until this
        // runs, getUserAgent returns the initial "tst".
        WebView wv = new WebView(getApplicationContext());
        userAgent = wv.getSettings().getUserAgentString();

        boolean autoLookup = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("preference_auto_lookup", false);
        if (autoLookup) {
            Alarm.startAlarm(getApplicationContext());
        }
    }

    public void onTerminate() {

    }

    /**
     * @return the userAgent
     */
    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the pro package is absent, so that path
     * returns false. Flag 0 asks for no extra package details. Any package info that comes back
     * counts as installed.
     */
    public static boolean isProVersionPresent(Context context) {
        boolean isPaid = false;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.renlenix.aag.pro", 0);
            if (packageInfo != null) {
                isPaid = true;
            } else {
                isPaid = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.i(TAG, "PRO version not present");
        }

        return isPaid;
    }

}
