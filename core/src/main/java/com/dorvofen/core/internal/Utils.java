package com.dorvofen.core.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.dorvofen.core.PwLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by the core classes.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Returns the app-private preferences file of the given name.
	 */
	public static SharedPreferences getSharedPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the current time in UTC as ISO 8601, e.g. 2026-12-18T12:00:00.000Z.
	 */
	public static String getCurrentTimeFormatted() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/**
	 * Whether the app's manifest declares {@link CoreReceiver} for the connectivity broadcast.
	 */
	public static boolean isCoreRecieverRegisteredInManifest(Context context) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.setPackage(context.getPackageName());
		for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			if (CoreReceiver.FULL_NAME.equals(info.activityInfo.name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs each key and value of the bundle at debug level.
	 */
	public static void logBundle(String tag, Bundle bundle) {
		if (bundle == null) {
			PwLog.d(tag, "bundle: null");
			return;
		}
		for (String key : bundle.keySet()) {
			PwLog.d(tag, "bundle: " + key + " = " + bundle.get(key));
		}
	}
}
