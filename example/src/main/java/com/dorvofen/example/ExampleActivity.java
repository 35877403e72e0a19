package com.dorvofen.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dorvofen.core.PwCoreSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app's activity using the MaaS Core: keys from the manifest, its own module, and the session
 * following the activity's lifecycle.
 */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PwCoreSession session = PwCoreSession.getInstance();
		session.registerKeys(this);
		session.installModules(new ExampleModule());
	}

	@Override
	protected void onStart() {
		super.onStart();
		PwCoreSession.getInstance().activityStartSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			PwCoreSession.getInstance().sendSessionExtra(this, new JSONObject().put("screen", "main"));
		} catch (JSONException e) {
			Log.w("ExampleActivity", "extra not sent: " + e.getMessage());
		}
	}

	@Override
	protected void onStop() {
		PwCoreSession.getInstance().activityStopSession(this);
		super.onStop();
	}
}
