package com.dorvofen.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorvofen.core.internal.CoreService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The discovery and analytics servers for the tests (a MockWebServer), and the Android
 * system's part: running the CoreService intents that were started.
 */
public class AnalyticsServer extends Dispatcher {

	public final MockWebServer server = new MockWebServer();
	public final List<RecordedRequest> requests = new ArrayList<RecordedRequest>();
	public final List<JSONObject> events = new ArrayList<JSONObject>();
	public volatile int eventStatus = 204;

	public AnalyticsServer() throws Exception {
		server.setDispatcher(this);
		server.start();
		Config.MARS_URL = server.url("/register/").toString();
	}

	public String analyticsUrl() {
		return server.url("/analytics").toString();
	}

	@Override
	public synchronized MockResponse dispatch(RecordedRequest request) {
		requests.add(request);
		try {
			if (request.getPath().startsWith("/register/")) {
				return new MockResponse().setBody(new JSONObject().put("coreAnalyticsUrl", analyticsUrl()).toString());
			}
			if (eventStatus < 300) {
				JSONObject body = new JSONObject(request.getBody().clone().readUtf8());
				JSONArray aggregate = body.optJSONArray("aggregateEvents");
				for (int i = 0; aggregate != null && i < aggregate.length(); i++) {
					events.add(aggregate.getJSONObject(i));
				}
				if (aggregate == null) {
					events.add(body);
				}
			}
			return new MockResponse().setResponseCode(eventStatus);
		} catch (Exception e) {
			return new MockResponse().setResponseCode(400);
		}
	}

	public synchronized List<String> actions() {
		List<String> actions = new ArrayList<String>();
		for (JSONObject event : events) {
			actions.add(event.optString("action"));
		}
		return actions;
	}

	/**
	 * Registers the keys and installs the modules as an app does, then waits until discovery
	 * has made the session ready and runs the services that this started.
	 */
	public static void startSession(PwCoreSession session, Context app, CoreModule... modules) {
		session.registerKeys(app, "app-1", "access", "secret", "enc");
		session.installModules(modules);
		waitUntilReady(session);
		runStartedServices(app);
	}

	/** Waits until discovery has answered and the session is ready. */
	public static void waitUntilReady(final PwCoreSession session) {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !session.getCoreBaseAnalyticsUrl().isEmpty();
			}
		});
	}

	/**
	 * Runs every CoreService intent the app started, each until its worker is done.
	 */
	public static void runStartedServices(Context app) {
		Intent intent;
		while ((intent = shadowOf((android.app.Application) app).getNextStartedService()) != null) {
			runService(intent);
		}
	}

	public static ServiceController<CoreService> runService(Intent intent) {
		ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class, intent).create().startCommand(0, 1);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return CoreService.getExecutionCount() <= 0;
			}
		});
		return controller;
	}

	/**
	 * Runs the main looper's due work until the condition holds, for at most ten seconds.
	 */
	public static void waitUntil(Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 1000; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met in time");
	}

	/**
	 * Ends a test: location lookups still waiting time out now, so none reaches the next test,
	 * then the server stops.
	 */
	public void close() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		server.shutdown();
	}
}
