/*
 * Static pass-through: each method sends tag and message unchanged to the android.util.Log call of
 * the same level. The Throwable overloads also log its stack trace. The private constructor
 * prevents instances.
 */
package com.belritia.common.util;

import android.util.Log;

/**
 * The app's one logger, over android.util.Log.
 */
public final class Logger {

	private Logger() {
	}

	public static void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void warn(String tag, String msg, Throwable e) {
		Log.w(tag, msg, e);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
