package com.dorvofen.core;

import android.util.Log;

/**
 * Logging for the MaaS Core SDK. Debug and print messages are written only while
 * {@link Config#DEBUG} is set; info and warnings always are.
 */
public final class PwLog {

	private PwLog() {
	}

	public static void d(String tag, String msg) {
		if (Config.DEBUG) {
			Log.d(tag, msg);
		}
	}

	/**
	 * Prints a trace message, the most verbose level.
	 */
	public static void p(String tag, String msg) {
		if (Config.DEBUG) {
			Log.v(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
