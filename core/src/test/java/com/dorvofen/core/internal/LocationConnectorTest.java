/*
 * Tests location lookups and Google API client registration against Robolectric's LocationManager
 * shadow, with fine location granted in setUp. A best-location request returns a recent last-known
 * location at once; otherwise it waits for the next location update. A current-location request
 * with no update delivers null after its timeout. Registered but unconnected Google API clients
 * leave location to the platform manager. Every listener from listener() appends to the shared
 * received list, and the tests check its contents in order.
 */
package com.dorvofen.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.dorvofen.core.PwCoreModule;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationConnectorTest {

	private Application app;
	private LocationManager manager;
	/**
	 * JUnit builds a new test instance per test, so each test starts with an empty list.
	 */
	private final List<Location> received = new ArrayList<Location>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	private LocationConnector.OnLocationReceivedListener listener() {
		return new LocationConnector.OnLocationReceivedListener() {
			@Override
			public void onLocationReceived(Location loc) {
				received.add(loc);
			}
		};
	}

	/**
	 * The location comes from the best enabled provider and is stamped ageMillis before now. Its
	 * latitude carries the age, so locations of different ages differ in content.
	 */
	private Location fix(long ageMillis) {
		Location location = new Location(manager.getBestProvider(new Criteria(), true));
		location.setLatitude(ageMillis);
		location.setTime(System.currentTimeMillis() - ageMillis);
		return location;
	}

	@Test
	public void bestLocationIsARecentLastKnownOrTheFirstFix() {
		// A location 60000 ms old is within the two-minute limit and is delivered at once.
		Location recent = fix(60000);
		shadowOf(manager).setLastKnownLocation(recent.getProvider(), recent);
		LocationConnector.getBestLocation(app, listener());
		assertEquals(Arrays.asList(recent), received);

		// At 180000 ms old it exceeds 120000 ms. Both calls wait instead, and the list still holds
		// one entry.
		Location old = fix(3 * 60000);
		shadowOf(manager).setLastKnownLocation(old.getProvider(), old);
		LocationConnector.getBestLocation(app, listener());
		LocationConnector.getBestLocation(app, listener());
		assertEquals("a location over two minutes old is ignored", 1, received.size());

		Location now = fix(0);
		// The one simulated location reaches both waiting listeners, giving recent, now, now. The
		// update listeners are then removed.
		shadowOf(manager).simulateLocation(now);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(recent, now, now), received);
		assertTrue("updates are removed", shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void withoutAFixTheListenerGetsNullAfterThirtySeconds() {
		// The first request starts at t=0 and the second at t=10 s.
		LocationConnector.getCurrentLocation(app, listener());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		LocationConnector.getCurrentLocation(app, listener());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		// At t=29 s neither 30-second wait has ended.
		assertTrue(received.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// At t=31 s only the first request has timed out, with null.
		assertEquals(Arrays.asList((Location) null), received);
		assertFalse("a listener still waits", shadowOf(manager).getLocationUpdateListeners().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// At t=41 s the second request, started at 10 s, has also timed out.
		assertEquals(Arrays.asList(null, null), received);
		assertTrue("updates are removed", shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void googleApiClientsAreKeptInOrderAndUnconnectedOnesLeaveItToTheManager() {
		PwCoreModule core = PwCoreModule.getInstance();
		try {
			// A null client is rejected with IllegalArgumentException.
			core.registerGoogleApiClient(null);
			fail("null was registered");
		} catch (IllegalArgumentException expected) {
		}
		GoogleApiClient a = new UnconnectedClient();
		GoogleApiClient b = new UnconnectedClient();
		core.registerGoogleApiClient(a);
		core.registerGoogleApiClient(b);
		// Registering a again leaves a at the front, ahead of b.
		core.registerGoogleApiClient(a);
		assertSame(a, core.getGoogleApiClient());
		core.unregisterGoogleApiClient(a);
		assertSame(b, core.getGoogleApiClient());

		Location recent = fix(1000);
		shadowOf(manager).setLastKnownLocation(recent.getProvider(), recent);
		// With only unconnected clients, the services lookup gives null and the last-known
		// location comes from the LocationManager. The current-location request is served by the
		// manager's updates.
		assertNull(LocationServicesConnector.getLastKnownServicesLocation());
		assertSame(recent, LocationConnector.getLastKnownLocation(app));
		LocationConnector.getCurrentLocation(app, listener());
		Location now = fix(0);
		shadowOf(manager).simulateLocation(now);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(now), received);

		core.unregisterGoogleApiClient(b);
		core.unregisterGoogleApiClient(a);
		// Once both are unregistered, no client remains.
		assertNull(core.getGoogleApiClient());
	}

	/** A registered client that never connects. */
	static class UnconnectedClient extends GoogleApiClient {
		@Override public boolean isConnected() { return false; }
		@Override public boolean isConnecting() { return false; }
		@Override public ConnectionResult blockingConnect() { throw new UnsupportedOperationException(); }
		@Override public ConnectionResult blockingConnect(long t, TimeUnit u) { throw new UnsupportedOperationException(); }
		@Override public ConnectionResult getConnectionResult(Api<?> api) { throw new UnsupportedOperationException(); }
		@Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
		@Override public void connect() { }
		@Override public void disconnect() { }
		@Override public void dump(String p, FileDescriptor f, PrintWriter w, String[] a) { }
		@Override public void reconnect() { }
		@Override public void registerConnectionCallbacks(ConnectionCallbacks c) { }
		@Override public void registerConnectionFailedListener(OnConnectionFailedListener l) { }
		@Override public void stopAutoManage(FragmentActivity a) { }
		@Override public void unregisterConnectionCallbacks(ConnectionCallbacks c) { }
		@Override public void unregisterConnectionFailedListener(OnConnectionFailedListener l) { }
		@Override public boolean hasConnectedApi(Api<?> api) { return false; }
		@Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks c) { return false; }
		@Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener l) { return false; }
	}
}
