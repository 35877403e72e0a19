/*
 * Drives ExampleActivity through create, start and resume, then pause, stop and destroy. Between
 * phases it runs each CoreService intent the app started. Afterwards it fetches the events the
 * analytics server recorded from the session's base URL plus "/events". It asserts that the events
 * for this session that carried X-Auth include the installed-module, start, extra and pause
 * actions.
 */
package com.dorvofen.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorvofen.core.Config;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.internal.CoreService;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app against the vendor stand-in (stubs/server), playing only the Android
 * system's part: permissions granted at install, a location fix, the activity's lifecycle, and
 * the CoreService intents the app started.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception {
		// The mars.url system property overrides the localhost default. It is set before any core
		// code runs in this test.
		Config.MARS_URL = System.getProperty("mars.url", "http://localhost:8089/register/");
		// Every permission the manifest requests is granted, as it would be at install.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(locationManager.getBestProvider(new Criteria(), true));
		fix.setLatitude(52.52);
		fix.setLongitude(13.40);
		fix.setTime(System.currentTimeMillis());
		// The simulated location gives location-reading tasks a position to use.
		shadowOf(locationManager).simulateLocation(fix);

		ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).create();
		// Polls at most 1000 times, sleeping 10 ms and idling the main looper each time, so about
		// 10 seconds. The loop ends as soon as the session has a non-empty analytics base URL.
		for (int i = 0; i < 1000 && PwCoreSession.getInstance().getCoreBaseAnalyticsUrl().isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		runStartedServices();
		activity.start().resume();
		runStartedServices();
		activity.pause().stop().destroy();
		runStartedServices();

		String base = PwCoreSession.getInstance().getCoreBaseAnalyticsUrl();
		InputStream in = new URL(base + "/events").openStream();
		// The \A delimiter matches only at the start of input, so next() returns the whole body.
		JSONArray received = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		System.out.println("The server at " + base + " received:");
		Set<String> actions = new HashSet<String>();
		for (int i = 0; i < received.length(); i++) {
			JSONObject event = received.getJSONObject(i);
			System.out.println("  " + event.getString("action") + " session=" + event.getString("sessionId")
					+ " X-Auth=" + event.getBoolean("xAuth"));
			// Every event is printed, but only those from this session that were sent with X-Auth
			// count toward the assertion.
			if (event.getString("sessionId").equals(PwCoreSession.getInstance().getSessionId(app)) && event.getBoolean("xAuth")) {
				actions.add(event.getString("action"));
			}
		}
		assertTrue(actions.toString(), actions.containsAll(java.util.Arrays.asList(
				"INSTALLED_MODULE_REGISTRATION", "SESSION_START", "SESSION_EXTRA", "SESSION_PAUSE")));
	}

	/** The system's part: run each started CoreService intent until its work is done. */
	private void runStartedServices() throws InterruptedException {
		Intent intent;
		// Intents that a service run starts are queued again and picked up by this same loop,
		// until none is left.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildService(CoreService.class, intent).create().startCommand(0, 1);
			// Waits without a limit until no execution is running, then idles the main looper so
			// main-thread follow-ups run.
			while (CoreService.getExecutionCount() > 0) {
				Thread.sleep(10);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
