/*
 * Robolectric tests of the core session against the AnalyticsServer mock, covering discovery and
 * its X-Auth signature, the events that a module and its activities produce, installed-module
 * registration per app version, version comparison and dependency checks, the session timer, and
 * key registration from manifest meta-data. Each test starts from a killed session and a new mock
 * server, whose constructor points Config.MARS_URL at it so discovery reaches the mock. xAuth
 * computes each expected header on its own with the JDK's HMAC and Base64, so it checks what the
 * session sent instead of reusing the session's signing code.
 */
package com.dorvofen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dorvofen.core.exceptions.DependencyCheckException;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreSessionTest {

	/**
	 * Records every callback it receives in arrival order, so a test can assert the exact
	 * sequence; its required core version 3.0.0 is below the SDK version (3.0.3, as the
	 * installedModules check shows), so the constructor's dependency check passes.
	 */
	static class MyModule extends CoreModule {
		final List<String> calls = new ArrayList<String>();

		MyModule(String version) {
			super("com.example.mymodule", version, "3.0.0", PwCoreSession.Environment.PRODUCTION);
		}

		@Override
		protected void onCoreInitialized(Context context, boolean freshInstall, boolean appUpdated) {
			super.onCoreInitialized(context, freshInstall, appUpdated);
			calls.add("initialized");
		}

		@Override
		protected void onSessionReady() {
			calls.add("ready");
		}

		@Override
		protected void onActivityStart(Activity activity) {
			calls.add("start");
		}

		@Override
		protected void onActivityStop(Activity activity) {
			calls.add("stop");
		}

		@Override
		protected void onReceive(Context context, Intent intent) {
			// The broadcast action is recorded like the lifecycle calls, so any intent delivered
			// to the module would appear in calls.
			calls.add(intent.getAction());
		}
	}

	private Application app;
	private AnalyticsServer server;
	private PwCoreSession session;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Location permission lets the session attach the simulated fix to SESSION_START, which
		// the first test reads back as lat 48.85.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		server = new AnalyticsServer();
		// killSession comes before getInstance so every test gets a new session singleton instead
		// of the state left by the previous test.
		PwCoreSession.killSession();
		session = PwCoreSession.getInstance();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/**
	 * Feeds a GPS fix at 48.85, 2.35, stamped with the current time, through the shadow
	 * LocationManager.
	 */
	private Location giveDeviceLocation() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.85);
		location.setLongitude(2.35);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		return location;
	}

	private void startSession(CoreModule... modules) {
		AnalyticsServer.startSession(session, app, modules);
	}

	/**
	 * Uses the same keys that AnalyticsServer.startSession and the manifest test register
	 * ("access" and "secret"); for discovery the query is empty, so the signed text is "GET\n".
	 */
	private static String xAuth(String method, String query) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return "access:" + Base64.getEncoder().encodeToString(mac.doFinal((method + "\n" + query).getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void appSessionSendsItsEventsToTheDiscoveredServer() throws Exception {
		giveDeviceLocation();
		MyModule module = new MyModule("1.0");
		startSession(module);

		// The first recorded request is discovery: /register/ followed by the application id
		// "app-1".
		RecordedRequest discovery = server.requests.get(0);
		assertEquals("/register/app-1", discovery.getPath());
		assertEquals(xAuth("GET", ""), discovery.getHeader("X-Auth"));
		assertEquals(server.analyticsUrl(), session.getCoreBaseAnalyticsUrl());
		assertTrue(module.isInstalled());
		assertSame(session, module.getCoreSession());
		assertSame(module.getCoreModuleManager(), PwCoreModule.getInstance().getCoreModuleManager());
		// On the first run in a new app, the session reports a fresh install, and the module
		// reports both a fresh install and an update.
		assertTrue(session.isFreshInstall());
		assertTrue(module.isFreshModuleInstall());
		assertTrue(module.isModuleUpdated());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		session.activityStartSession(activity);
		session.sendSessionExtra(app, new JSONObject().put("level", 3));
		session.activityStopSession(activity);
		// The stop and the extra queue CoreService intents; running them here delivers their
		// events before the assertions read server.events.
		AnalyticsServer.runStartedServices(app);

		assertEquals(Arrays.asList("initialized", "ready", "start", "stop"), module.calls);
		// Registration comes from startup, followed by one event for each start, extra and stop
		// call, in call order.
		assertEquals(Arrays.asList("INSTALLED_MODULE_REGISTRATION", "SESSION_START", "SESSION_EXTRA", "SESSION_PAUSE"), server.actions());
		String sessionId = session.getSessionId(app);
		for (JSONObject event : server.events) {
			assertEquals(sessionId, event.getString("sessionId"));
			assertEquals("app-1", event.getJSONObject("app").getString("applicationId"));
		}
		// The core is listed first as MaaSCore with the SDK version, then each module as
		// name:version.
		assertEquals("[\"MaaSCore:3.0.3\",\"com.example.mymodule:1.0\"]",
				server.events.get(0).getJSONArray("installedModules").toString());
		// Event 1 is SESSION_START, which carries the simulated fix; event 2 is SESSION_EXTRA,
		// which carries the JSON given to sendSessionExtra.
		assertEquals(48.85, server.events.get(1).getJSONObject("location").getDouble("lat"), 0.001);
		assertEquals(3, server.events.get(2).getJSONObject("extra").getInt("level"));
		// Every request after discovery is a POST whose X-Auth signs its exact body in place of a
		// query.
		for (RecordedRequest request : server.requests.subList(1, server.requests.size())) {
			assertEquals(xAuth("POST", request.getBody().readUtf8()), request.getHeader("X-Auth"));
		}
	}

	/**
	 * Registration is sent again only when the app version changes: the second session, at the
	 * same version, adds nothing, and the third, after versionCode becomes 2, reports an update
	 * and sends a second registration. The fresh-install state persists across killSession.
	 */
	@Test
	public void installedModulesAreSentOncePerAppVersion() throws Exception {
		giveDeviceLocation();
		startSession(new MyModule("1.0"));
		PwCoreSession.killSession();
		session = PwCoreSession.getInstance();
		startSession(new MyModule("1.0"));
		assertFalse(session.isFreshInstall());
		assertEquals(Arrays.asList("INSTALLED_MODULE_REGISTRATION"), server.actions());

		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		PwCoreSession.killSession();
		session = PwCoreSession.getInstance();
		startSession(new MyModule("1.0"));
		assertTrue(session.isAppHasUpdated());
		assertEquals(Arrays.asList("INSTALLED_MODULE_REGISTRATION", "INSTALLED_MODULE_REGISTRATION"), server.actions());
	}

	@Test
	public void moduleVersionsDecideUpdatesAndDependencies() {
		assertEquals(1, CoreModule.compareVersions("3.1.0", Config.SDK_VERSION));
		assertEquals(-1, CoreModule.compareVersions("3.0.2", "3.0.10"));
		assertEquals(-1, CoreModule.compareVersions("3.0", "3.0.5"));
		assertEquals(0, CoreModule.compareVersions("3.0.3.0", Config.SDK_VERSION));
		assertEquals(-1, CoreModule.compareVersions(null, "1.0"));
		try {
			new CoreModule("needs.newer", "1.0", "3.1.0", PwCoreSession.Environment.PRODUCTION) { };
			fail("a module that needs a newer core was accepted");
		} catch (DependencyCheckException expected) {
		}
		try {
			new CoreModule("needs.newer", "1.0", "3.0.3.1", PwCoreSession.Environment.PRODUCTION) { };
			fail("a module that needs a longer, newer core version was accepted");
		} catch (DependencyCheckException expected) {
		}
		new CoreModule("needs.same", "1.0", "3.0.3.0", PwCoreSession.Environment.PRODUCTION) { };

		// Index 0 is the fresh-install flag and index 1 the update flag. Each call depends on the
		// versions stored by earlier calls for that name: "m" at 1.9 is fresh the first time only,
		// 1.10 then counts as an update because 10 > 9, and "other" is fresh on its own.
		assertTrue(CoreModule.checkForUpdateFlags(app, "m", "1.9")[0]);
		assertFalse(CoreModule.checkForUpdateFlags(app, "m", "1.9")[1]);
		assertTrue(CoreModule.checkForUpdateFlags(app, "m", "1.10")[1]);
		assertFalse(CoreModule.checkForUpdateFlags(app, "m", "1.10")[0]);
		assertTrue("modules keep their own versions", CoreModule.checkForUpdateFlags(app, "other", "1.0")[0]);
		assertTrue(CoreModule.checkForUpdateFlags(app, "m", "1.10.1")[1]);
		assertFalse(CoreModule.checkForUpdateFlags(app, "m", "1.10")[1]);
		// After 1.10.1, neither 1.10 nor 0.9 counts as an update, because only a higher version
		// sets the flag.
		assertFalse("a downgrade is no update", CoreModule.checkForUpdateFlags(app, "m", "0.9")[1]);
	}

	@Test
	public void aStartWithinTheSessionTimerKeepsTheSession() {
		startSession();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		session.activityStartSession(activity);
		String first = session.getSessionId(app);
		assertTrue(session.isSessionStarted());
		session.activityStopSession(activity);
		assertFalse(session.isSessionStarted());
		// A stop ends isSessionStarted at once, but the session id survives until SESSION_TIMER
		// seconds pass: a restart 10 s short of the timer keeps it, and one second past the timer
		// gives a new id.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PwCoreSession.SESSION_TIMER - 10));
		session.activityStartSession(activity);
		assertEquals(first, session.getSessionId(app));
		session.activityStopSession(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PwCoreSession.SESSION_TIMER + 1));
		session.activityStartSession(activity);
		assertNotEquals(first, session.getSessionId(app));

		// MainActivity opens DetailActivity: Android starts Detail before it stops Main, and the
		// way back starts Main before it stops Detail.
		String second = session.getSessionId(app);
		Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
		session.activityStartSession(detail);
		session.activityStopSession(activity);
		assertTrue(session.isSessionStarted());
		// Waiting 30 s past the timer does not end the session, because Detail stayed started
		// after Main stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PwCoreSession.SESSION_TIMER + 30));
		session.activityStartSession(activity);
		session.activityStopSession(detail);
		assertTrue(session.isSessionStarted());
		assertEquals(second, session.getSessionId(app));
		session.activityStopSession(activity);
		// Only when the last started activity stops does the session count as stopped.
		assertFalse(session.isSessionStarted());
	}

	/**
	 * registerKeys(app) reads the four meta-data keys; the id, stored as the int 12345, comes back
	 * as the string "12345" and becomes the discovery path.
	 */
	@Test
	public void registerKeysReadsTheAppManifest() throws Exception {
		Bundle metaData = new Bundle();
		metaData.putInt(CoreSessionImp.META_APPLICATION_ID, 12345);
		metaData.putString(CoreSessionImp.META_ACCESS_KEY, "access");
		metaData.putString(CoreSessionImp.META_SIGNATURE_KEY, "secret");
		metaData.putString(CoreSessionImp.META_ENCRYPTION_KEY, "enc");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

		session.registerKeys(app);
		assertEquals("12345", session.getApplicationId());
		assertEquals("enc", session.getEncryptionKey());
		// Discovery may reach the mock after registerKeys returns, so takeRequest waits up to five
		// seconds instead of reading server.requests.
		RecordedRequest discovery = server.server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("/register/12345", discovery.getPath());
		assertEquals(xAuth("GET", ""), discovery.getHeader("X-Auth"));
		// Discovery answers before the test ends, so its work stays in this test.
		AnalyticsServer.waitUntilReady(session);
	}
}
