/*
 * Logs each core callback: initialization with the fresh-install flag, session ready with the
 * analytics base URL, and activity start and stop with the activity's simple class name. The
 * module passes its id, version "1.0", Config.SDK_VERSION and the production environment to
 * CoreModule.
 */
package com.dorvofen.example;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dorvofen.core.Config;
import com.dorvofen.core.CoreModule;
import com.dorvofen.core.PwCoreSession;

/**
 * The example app's own module: it logs what the core session tells it.
 */
public class ExampleModule extends CoreModule {

	private static final String TAG = "ExampleModule";

	public ExampleModule() {
		super("com.dorvofen.example.module", "1.0", Config.SDK_VERSION, PwCoreSession.Environment.PRODUCTION);
	}

	@Override
	protected void onCoreInitialized(Context context, boolean freshInstall, boolean appUpdated) {
		// The base implementation runs before the log reads isFreshModuleInstall.
		super.onCoreInitialized(context, freshInstall, appUpdated);
		Log.i(TAG, "initialized, fresh module install: " + isFreshModuleInstall());
	}

	@Override
	protected void onSessionReady() {
		Log.i(TAG, "session ready, analytics at " + getCoreSession().getCoreBaseAnalyticsUrl());
	}

	@Override
	protected void onActivityStart(Activity activity) {
		Log.i(TAG, "activity started: " + activity.getClass().getSimpleName());
	}

	@Override
	protected void onActivityStop(Activity activity) {
		Log.i(TAG, "activity stopped: " + activity.getClass().getSimpleName());
	}
}
