package com.dorvofen.core.internal;

import android.util.Base64;

import com.dorvofen.core.PwCoreSession;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP calls to the MaaS servers, made through one OkHttp client that signs every request with
 * the X-Auth header of {@link XAuthInterceptor}.
 */
public final class ServerUtilities {

	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final String SIGNATURE_ALGORITHM = "HmacSHA256";

	private static OkHttpClient mClient;

	private ServerUtilities() {
	}

	private static synchronized OkHttpClient getClient() {
		if (mClient == null) {
			mClient = new OkHttpClient.Builder().addInterceptor(new XAuthInterceptor()).build();
		}
		return mClient;
	}

	/**
	 * Posts a JSON body to the URL and returns the server's response.
	 */
	public static Response post(String url, String body) throws IOException {
		return execute(new Request.Builder().url(url).post(RequestBody.create(JSON, body)).build());
	}

	/**
	 * Gets the URL and returns the server's response.
	 */
	public static Response get(String url) throws IOException {
		return execute(new Request.Builder().url(url).get().build());
	}

	private static Response execute(Request request) throws IOException {
		Response response = getClient().newCall(request).execute();
		// The body is read into memory so the connection goes back to the pool at once.
		ResponseBody body = response.body();
		try {
			return response.newBuilder().body(ResponseBody.create(body.contentType(), body.bytes())).build();
		} finally {
			body.close();
		}
	}

	/**
	 * Builds the X-Auth value: the session's access key, a colon, and the Base64 HMAC-SHA256 of
	 * "method\nquery" keyed with the session's signature key.
	 *
	 * @param method The HTTP method, e.g. GET or POST
	 * @param query The URL query of a GET, or the body of any other request
	 */
	public static String getAuthenticationHeader(String method, String query) {
		PwCoreSession session = PwCoreSession.getInstance();
		if (session.getAccessKey() == null || session.getSignatureKey() == null) {
			throw new IllegalStateException("registerKeys must be called before any server request");
		}
		try {
			Mac mac = Mac.getInstance(SIGNATURE_ALGORITHM);
			mac.init(new SecretKeySpec(session.getSignatureKey().getBytes(UTF_8), SIGNATURE_ALGORITHM));
			byte[] signature = mac.doFinal((method + "\n" + query).getBytes(UTF_8));
			return session.getAccessKey() + ":" + Base64.encodeToString(signature, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
