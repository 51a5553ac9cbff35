/*
 * Wraps android.util.Log behind one static flag per level, so each method passes its message on
 * only when its level's flag is true.
 */
package com.renlenix.aag.util;

import android.util.Log;

public class LogUtil {
	/**
	 * Every flag starts false and is private with no setter here, so each call returns without
	 * logging; callers still build their message strings first.
	 */
	private static boolean errorLogging = false;
	private static boolean warnLogging = false;
	private static boolean infoLogging = false;
	private static boolean debugLogging = false;

	public static void e(String tag, String msg) {
		if (errorLogging) {
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (errorLogging) {
			Log.e(tag, msg, tr);
		}
	}

	public static void w(String tag, String msg) {
		if (warnLogging) {
			Log.w(tag, msg);
		}
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (warnLogging) {
			Log.w(tag, msg, tr);
		}
	}

	public static void i(String tag, String msg) {
		if (infoLogging) {
			Log.i(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (debugLogging) {
			Log.d(tag, msg);
		}
	}
}
