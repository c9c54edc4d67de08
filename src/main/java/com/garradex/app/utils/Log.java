/*
 * Sends debug, error and verbose messages, with their tag unchanged, to android.util.Log.
 */
package com.garradex.app.utils;

/**
 * Logging through android.util.Log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}
}
