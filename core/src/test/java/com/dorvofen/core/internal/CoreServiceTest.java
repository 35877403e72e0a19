/*
 * Tests the core's background service with Robolectric against a local analytics server. Events
 * queued through AnalyticsUtils land in the cache and start a service intent, which each test runs
 * itself. A successful post sends them as one aggregate and removes them; a failed post keeps them
 * for a later flush. Each test starts from a freshly killed and restarted session made in setUp.
 * Further tests cover parcelled runnables, runnable classes with and without arguments, cache
 * trimming while a flush is in flight, and the connectivity receiver.
 */
package com.dorvofen.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.dorvofen.core.AnalyticsServer;
import com.dorvofen.core.AnalyticsUtils;
import com.dorvofen.core.CoreModuleManager;
import com.dorvofen.core.PwCoreModule;
import com.dorvofen.core.PwCoreSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

	private Application app;
	private AnalyticsServer server;
	/**
	 * Obtained only after the session has started in setUp. Tests read its size to tell a sent
	 * event, which is removed, from a kept one.
	 */
	private AnalyticsCache cache;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new AnalyticsServer();
		// The session is killed first so that startSession builds a new PwCoreSession instead of
		// reusing one left by an earlier test.
		PwCoreSession.killSession();
		AnalyticsServer.startSession(PwCoreSession.getInstance(), app);
		cache = CoreFactory.getAnalyticsCache();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/**
	 * The event targets the current server's analytics URL and carries a JSON body naming the
	 * action. Assertions compare server.actions() against these action names.
	 */
	private Event event(String action) {
		return new Event(server.analyticsUrl(), "{\"action\":\"" + action + "\"}", "s1");
	}

	/**
	 * Robolectric hands out each started service intent once; the call returns null when none is
	 * queued.
	 */
	private static Intent nextStarted(Application app) {
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void anEventIsCachedPostedAndRemoved() throws Exception {
		// Cleared so that index 0 is this event's post rather than a request recorded earlier.
		server.requests.clear();
		AnalyticsUtils.addEvent(app, event("A"));
		ServiceController<CoreService> controller = AnalyticsServer.runService(nextStarted(app));

		assertEquals(Arrays.asList("A"), server.actions());
		RecordedRequest post = server.requests.get(0);
		assertEquals("/analytics/events", post.getPath());
		assertNotNull(post.getHeader("X-Auth"));
		assertEquals(0, cache.getEventsSize(app));
		// Idling the main looper one second runs delayed work; only after that is the service
		// expected to have stopped itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue("the service stops after its last work", shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void aFailedPostKeepsTheEventForTheNextFlush() throws Exception {
		// With status 500 the post fails, so event A must stay in the cache.
		server.eventStatus = 500;
		AnalyticsUtils.addEvent(app, event("A"));
		AnalyticsServer.runService(nextStarted(app));
		assertEquals(1, cache.getEventsSize(app));
		// The id is kept so the lookup by id can be checked before and after the flush.
		long idA = cache.getAllEvents(app).get(0).getId();
		assertEquals("{\"action\":\"A\"}", cache.getEventByTaskId(app, idA).getBody());

		// Shutting the mock server down makes the post fail on connection rather than on status.
		// Event B is then cached next to A, giving 2.
		server.server.shutdown();
		AnalyticsUtils.addEvent(app, event("B"));
		AnalyticsServer.runService(nextStarted(app));
		assertEquals("an unreachable server keeps the event", 2, cache.getEventsSize(app));

		// A new server and a new session start a flush, which posts A and B together in insertion
		// order.
		server = new AnalyticsServer();
		PwCoreSession.killSession();
		AnalyticsServer.startSession(PwCoreSession.getInstance(), app);
		assertEquals("the session's flush sent both", Arrays.asList("A", "B"), server.actions());
		RecordedRequest flush = server.requests.get(1);
		// The flush body leads with schema version 3.0 and puts A first in aggregateEvents.
		assertTrue(flush.getBody().readUtf8().startsWith("{\"schemaVersion\":\"3.0\",\"aggregateEvents\":[{\"action\":\"A\"}"));
		assertEquals(0, cache.getEventsSize(app));
		assertNull("a flushed event is found no more", cache.getEventByTaskId(app, idA));
	}

	@Test
	public void eventsArePostedAsOneAggregate() {
		server.requests.clear();
		AnalyticsUtils.addEvents(app, new ArrayList<Event>(Arrays.asList(event("A"), event("B"))));
		AnalyticsServer.runService(nextStarted(app));
		// Two events added together give a single request, and the success counter rises by 2.
		assertEquals(1, server.requests.size());
		assertEquals(Arrays.asList("A", "B"), server.actions());
		assertEquals(0, cache.getEventsSize(app));
		assertEquals(2, CoreService.getSuccesfullySentCount());

		server.eventStatus = 500;
		AnalyticsUtils.addEvents(app, new ArrayList<Event>(Arrays.asList(event("C"), event("D"))));
		AnalyticsServer.runService(nextStarted(app));
		// C and D fail together, giving a failed count of 2. They stay cached while A and B were
		// already removed, so the cache holds 2.
		assertEquals("a failed batch counts its events once", 2, CoreService.getFailedSentCount());
		assertEquals(2, cache.getEventsSize(app));
	}

	@Test
	public void trimKeepsTheNewestHundredButNotPendingEvents() throws Exception {
		ArrayList<Event> old = new ArrayList<Event>();
		for (int i = 0; i < 100; i++) {
			old.add(event("old" + i));
		}
		// The 100 old events go straight into the cache, bypassing the service.
		cache.insertEvents(app, old);
		final CountDownLatch flushArrived = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// Only the flush request carries aggregateEvents. The dispatcher signals its arrival, then
		// blocks it for up to 10 seconds, so the flush stays in flight while another event
		// arrives. Every reply is 500, so nothing is removed as sent.
		server.server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
				// The body is cloned so reading it here does not consume it.
				if (request.getBody().clone().readUtf8().contains("aggregateEvents")) {
					flushArrived.countDown();
					release.await(10, TimeUnit.SECONDS);
				}
				return new MockResponse().setResponseCode(500);
			}
		});
		Intent flush = new Intent(app, CoreService.class).putExtra(CoreService.ARG_FLUSH_EVENTS, true);
		// The service is driven directly with start id 1 so that a second command can reach the
		// same instance.
		ServiceController<CoreService> controller = ServiceController.of(new CoreService(), flush).create().startCommand(0, 1);
		assertTrue(flushArrived.await(10, TimeUnit.SECONDS));

		controller.withIntent(new Intent(app, CoreService.class).putExtra(CoreService.ARG_EVENT, event("new"))).startCommand(0, 2);
		// The count dropping to 1 means the new event's work is done while the blocked flush still
		// runs. 100 pending plus 1 new gives 101.
		waitForExecutions(1);
		assertEquals("pending events are not trimmed", 101, cache.getEventsSize(app));

		release.countDown();
		// After release the flush fails and all work finishes. The trim then drops the oldest of
		// 101 events, so old0 goes, old1 comes first and "new" comes last.
		waitForExecutions(0);
		ArrayList<Event> left = cache.getAllEvents(app);
		assertEquals(100, left.size());
		assertEquals("old1", left.get(0).getAction());
		assertEquals("new", left.get(99).getAction());
	}

	/**
	 * Polls through AnalyticsServer.waitUntil until the service reports at most count executions
	 * still running.
	 */
	private static void waitForExecutions(final int count) {
		AnalyticsServer.waitUntil(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return CoreService.getExecutionCount() <= count;
			}
		});
	}

	/** A runnable the service rebuilds from its class, with or without arguments. */
	public static class CountingRunnable implements Runnable {
		/**
		 * Static and shared with ParcelledRunnable; it is cleared at the start of the test and
		 * records the order of runs.
		 */
		static final ArrayList<String> runs = new ArrayList<String>();
		private final String mArg;

		/**
		 * The test expects this constructor when no argument bundle is sent, recording "no args".
		 */
		public CountingRunnable(Context context) {
			mArg = "no args";
		}

		/**
		 * Reads "arg" from the bundle sent as ARG_RUN_CLASS_ARGS.
		 */
		public CountingRunnable(Context context, Bundle args) {
			mArg = args.getString("arg");
		}

		@Override
		public void run() {
			runs.add(mArg);
		}
	}

	/** A runnable the service receives parcelled. */
	static class ParcelledRunnable implements CoreRunnable {
		@Override
		public void run() {
			CountingRunnable.runs.add("parcelled");
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}
	}

	@Test
	public void theServiceRunsRunnablesAndClasses() {
		CountingRunnable.runs.clear();
		Bundle args = new Bundle();
		args.putString("arg", "with args");
		AnalyticsServer.runService(new Intent(app, CoreService.class).putExtra(CoreService.ARG_CORE_RUNNABLE, new ParcelledRunnable()));
		AnalyticsServer.runService(new Intent(app, CoreService.class).putExtra(CoreService.ARG_RUN_CLASS, CountingRunnable.class)
				.putExtra(CoreService.ARG_RUN_CLASS_ARGS, args));
		AnalyticsServer.runService(new Intent(app, CoreService.class).putExtra(CoreService.ARG_RUN_CLASS, CountingRunnable.class));
		// The three service runs record in the same order as they were started.
		assertEquals(Arrays.asList("parcelled", "with args", "no args"), CountingRunnable.runs);
	}

	private static Intent connectivity(NetworkInfo.State state) {
		// The detailed state is CONNECTED only for CONNECTED and DISCONNECTED otherwise. The
		// network type is wifi.
		NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
	}

	@Test
	public void theReceiverFlushesWhenConnectedAndStopsWhenDisconnected() {
		final ArrayList<String> received = new ArrayList<String>();
		// The module records each broadcast action the receiver forwards to it.
		PwCoreSession.getInstance().installModules(new com.dorvofen.core.CoreModule("m", "1.0", "3.0.0", PwCoreSession.Environment.PRODUCTION) {
			@Override
			protected void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		});
		CoreReceiver receiver = new CoreReceiver();
		// Created but not started, so a disconnect broadcast has a running service to stop.
		ServiceController<CoreService> controller = ServiceController.of(new CoreService(), null).create();
		receiver.onReceive(app, connectivity(NetworkInfo.State.DISCONNECTED));
		assertNotNull(shadowOf(app).getNextStoppedService());
		controller.destroy();

		// A process started for the broadcast alone: no module is installed yet.
		CoreModuleManager manager = PwCoreModule.getInstance().getCoreModuleManager();
		// Setting the manager field to null through reflection leaves the core with no module
		// manager. A connected broadcast must still start a flush.
		ReflectionHelpers.setField(PwCoreModule.getInstance(), "mCoreModuleManager", null);
		receiver.onReceive(app, connectivity(NetworkInfo.State.CONNECTED));
		assertTrue(nextStarted(app).getBooleanExtra(CoreService.ARG_FLUSH_EVENTS, false));
		// Restored so the remaining broadcasts reach the installed module.
		ReflectionHelpers.setField(PwCoreModule.getInstance(), "mCoreModuleManager", manager);

		receiver.onReceive(app, connectivity(NetworkInfo.State.CONNECTED));
		assertTrue(nextStarted(app).getBooleanExtra(CoreService.ARG_FLUSH_EVENTS, false));
		receiver.onReceive(app, connectivity(NetworkInfo.State.DISCONNECTED));
		// The service was already destroyed above, so a disconnect has nothing to stop.
		assertNull("nothing to stop", shadowOf(app).getNextStoppedService());
		receiver.onReceive(app, new Intent("other"));
		// Five broadcasts were sent, and the module recorded four actions. The non-connectivity
		// "other" action is forwarded too.
		assertEquals(Arrays.asList(ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.CONNECTIVITY_ACTION,
				ConnectivityManager.CONNECTIVITY_ACTION, "other"), received);
		assertFalse(PwCoreModule.getInstance().getCoreModuleManager().getInstallModules().length == 0);
	}
}
