/*
 * Logs each request's URL, connection and headers, then the response's URL, headers and elapsed
 * time, to ErrorLogger under the given tag.
 */
package com.zenrirex.web;

import app.util.ErrorLogger;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class LoggingInterceptor implements Interceptor {
	private final String tag;

	public LoggingInterceptor(String tag) {
		this.tag = tag;
	}

	@Override public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();

		long t1 = System.nanoTime();
		ErrorLogger.debug(tag, String.format("Sending request %s on %s%n%s",
																request.url(), chain.connection(), request.headers()));

		Response response = chain.proceed(request);

		long t2 = System.nanoTime();
		// Dividing nanoseconds by 1e6 gives milliseconds, so 12,345,678 ns prints as 12.3ms;
		// Locale.US keeps the decimal separator a dot.
		ErrorLogger.debug(tag, String.format(Locale.US, "Received response for %s in %.1fms%n%s",
																response.request().url(), (t2 - t1) / 1e6d, response.headers()));

		return response;
	}
}
