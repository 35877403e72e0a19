/*
 * Declares package-private operations to report installed modules, session start, session pause
 * and extra JSON session data, each given an Android Context.
 */
package com.dorvofen.core;

import android.content.Context;

import org.json.JSONObject;

interface CoreSessionSenderI {
	public void sendInstalledModules(Context context);

	public void sendSessionStart(Context context);

	public void sendSessionPause(Context context);

	public void sendSessionExtra(Context context, JSONObject json);
}
