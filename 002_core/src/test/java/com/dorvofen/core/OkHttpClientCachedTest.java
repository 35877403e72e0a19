package com.dorvofen.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.InputStream;
import java.net.HttpURLConnection;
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

	private static String get(Application app, URL url) throws Exception {
		HttpURLConnection connection = new OkHttpClientCached.Builder().setContext(app).setTTL(url, 600).build()
				.getTTLedConnection();
		InputStream in = connection.getInputStream();
		try {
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
		server.start();
		URL url = server.url("/content").url();

		assertEquals("first", get(app, url));
		assertEquals("first", get(app, url));
		assertEquals(1, server.getRequestCount());
		RecordedRequest request = server.takeRequest();
		assertEquals("max-stale=600", request.getHeader("Cache-Control"));

		OkHttpClientCached.flushCache(app);
		assertEquals("second", get(app, url));
		assertEquals(2, server.getRequestCount());
		server.shutdown();
	}
}
