/*
 * Signs each outgoing request: it builds a string from the request, passes it with the HTTP method
 * to ServerUtilities.getAuthenticationHeader, and forwards the request with the result as the
 * X-Auth header. GET requests sign their URL query, other methods sign their body read as UTF-8
 * text, and a missing query or body signs as empty.
 */
package com.dorvofen.core.internal;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

/**
 * Implementation of {@link okhttp3.Interceptor} that calculates the x-auth HTTP header and adds it to requests.
 *
 */
public class XAuthInterceptor implements Interceptor {

    private final String HEADER_XAUTH = "X-Auth";
    private final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private final String HEADER_CACHE_CONTROL = "Cache-Control";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();


        String query = "";
        String method = request.method();
        // A GET without a query, or a non-GET without a body, keeps the empty string.
        if(method.equals("GET")) {
            String tempQuery = request.url().query();
            if(tempQuery != null) {
                query = tempQuery;
            }
        } else if(request.body() != null) {
            try {
                Request copy = request.newBuilder().build();
                Buffer buffer = new Buffer();
                copy.body().writeTo(buffer);
                query = buffer.readUtf8();
            } catch(IOException suppress) {
                // an unreadable body is signed as empty
                query = "";
            }
        }
        String xAuth = ServerUtilities.getAuthenticationHeader(method, query);

        Request.Builder builder = request.newBuilder();
        // header() replaces any existing value instead of adding a second one, so the request
        // carries a single X-Auth and an empty Accept-Encoding.
        request = builder.header(HEADER_XAUTH, xAuth)
                .header(HEADER_ACCEPT_ENCODING, "")
                .build();
        return chain.proceed(request);
    }
}
