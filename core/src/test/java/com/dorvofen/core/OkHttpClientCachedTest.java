/*
 * Tests OkHttpClientCached: a client built with a TTL answers a repeated GET from a cache shared
 * through the context, sends max-stale equal to the TTL, and goes back to the server after
 * flushCache, including a client built before the flush. The mock queues three distinct bodies, so
 * each returned body shows which round trip served it, and the request count confirms how many
 * reached the server.
 */
package com.dorvofen.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OkHttpClientCachedTest {

	/**
	 * Builds a new client for every call, so a cached answer here proves the cache outlives a
	 * single client.
	 */
	private static String get(Application app, URL url) throws Exception {
		return get(new OkHttpClientCached.Builder().setContext(app).setTTL(url, 600).build());
	}

	private static String get(OkHttpClientCached client) throws Exception {
		InputStream in = client.getTTLedConnection().getInputStream();
		try {
			// The "\A" delimiter makes Scanner return the whole stream as one token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	@Test
	public void aSecondGetComesFromTheCacheUntilItIsFlushed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setHeader("Cache-Control", "max-age=60").setBody("first"));
		server.enqueue(new MockResponse().setHeader("Cache-Control", "max-age=60").setBody("second"));
		server.enqueue(new MockResponse().setHeader("Cache-Control", "max-age=60").setBody("third"));
		server.start();
		URL url = server.url("/content").url();
		// Built before any flush, so the test can check that a flush also affects clients that
		// already exist.
		OkHttpClientCached builtBefore = new OkHttpClientCached.Builder().setContext(app).setTTL(url, 600).build();

		assertEquals("first", get(app, url));
		assertEquals("first", get(app, url));
		assertEquals(1, server.getRequestCount());
		RecordedRequest request = server.takeRequest();
		// setTTL(url, 600) becomes max-stale=600, which lets the cache keep serving the body past
		// its max-age of 60 s.
		assertEquals("max-stale=600", request.getHeader("Cache-Control"));

		OkHttpClientCached.flushCache(app);
		// After the flush, the old client fetches "second", and then both it and a new client get
		// "second" from the cache, which leaves the count at 2.
		assertEquals("a client built before the flush asks the server", "second", get(builtBefore));
		assertEquals("second", get(builtBefore));
		assertEquals("second", get(app, url));
		assertEquals(2, server.getRequestCount());

		OkHttpClientCached.flushCache(app);
		assertEquals("third", get(app, url));
		assertEquals(3, server.getRequestCount());
		server.shutdown();
	}
}
