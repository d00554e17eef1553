/*
 * Configures and builds an OkHttpClient in a fixed order. The setter methods record a User-Agent
 * value, default headers and basic-auth credentials. build then adds a 10 MiB response cache,
 * followed by application interceptors in this order: header injection, an optional
 * HttpLoggingInterceptor, Postman recording when the log level is at least 3, and timing logs. All
 * state sits on one OkHttpClient.Builder, so each call to build adds another set of interceptors
 * and another cache to it.
 */
package com.zenrirex.web;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import app.navigation.AppInfo;

import app.util.ErrorLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Builds an OkHttpClient with common features, such as the Authorization Header and logging.
 */
public class HttpClientBuilder {


	private final String logTag;

	private String userAgent;
  /**
   * When true, build applies KitKatTls12SocketFactory on SDK versions below 20.
   */
  private boolean enableTls12 = true;

  private Integer readTimeout;
  private Integer writeTimeout;
  private Integer connectTimeout;

  private HashMap<String, String> defaultHeaders;
	private boolean cacheEnabled;

	private HttpLoggingInterceptor.Level logLevel;

	private OkHttpClient.Builder builder;

  /**
   *
   * @param logTag The tag all app messages will be logged to.
   */
  public HttpClientBuilder(@NonNull String logTag) {
    this.logTag = logTag;

		this.defaultHeaders = new HashMap<>();
		this.cacheEnabled = true;
		this.logLevel = HttpLoggingInterceptor.Level.NONE;

		this.builder = new OkHttpClient.Builder();
  }

	/**
	 * Credentials.basic encodes username and password as a Basic Authorization value; BasicAuthenticator sends
	 * it only when OkHttp consults the authenticator after a 401 response.
	 */
	public HttpClientBuilder basicAuth(String username, String password) {
    String authToken = Credentials.basic(username,password);
    builder.authenticator(new BasicAuthenticator(authToken));
    return this;
  }

	public HttpClientBuilder addIntHeader(String k, int v) {
		defaultHeaders.put(k, Integer.toString(v));
		return this;
	}

  public HttpClientBuilder addHeader(String k, String v) {
    defaultHeaders.put(k, v);
    return this;
  }

	public OkHttpClient build(final Context context) {

		if (cacheEnabled) {
			File cacheDirectory = new File(context.getCacheDir(), "responses");

			Cache cache = null;
			try {
				// 10 * 1024 * 1024 = 10,485,760 bytes, kept in the "responses" folder under the
				// app cache dir; if creating the cache fails, the client is built without one.
				cache = new Cache(cacheDirectory, 10 * 1024 * 1024);
			}catch (Exception e){
				ErrorLogger.error(logTag, "Could not create http cache", e);
			}
			if (cache != null) builder.cache(cache);
		}

		HeaderInterceptor headerInterceptor;

		if (userAgent == null) {
			// This value is sent as the User-Agent header; when setUserAgent was
			// never called, AppInfo.userAgent is used instead.
			userAgent = AppInfo.userAgent;
		}

		// defaultHeaders is passed by reference, so headers added after build still reach requests
		// sent by the built client.
		headerInterceptor = new HeaderInterceptor(userAgent, defaultHeaders);
		builder.interceptors().add(headerInterceptor);

		if (logLevel != HttpLoggingInterceptor.Level.NONE) {
			HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
			loggingInterceptor.setLevel(logLevel);
			builder.interceptors().add(loggingInterceptor);
		}

		if (ErrorLogger.getLogLevel() >= 3) {
      builder.interceptors().add(new PostmanCollector.RecordingInterceptor());
		}

		builder.interceptors().add(new LoggingInterceptor(logTag));

    // Timeouts that were not set default to 10 s for connect, 10 s for write and 30 s for read.
    builder.connectTimeout(connectTimeout==null? 10 : connectTimeout, TimeUnit.SECONDS);
    builder.writeTimeout(writeTimeout==null? 10 : writeTimeout, TimeUnit.SECONDS);
    builder.readTimeout(readTimeout==null? 30 : readTimeout, TimeUnit.SECONDS);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && enableTls12) {
      KitKatTls12SocketFactory.apply(builder);
    }

		return builder.build();
	}




	private static class HeaderInterceptor implements Interceptor {

		private final String userAgent;
		private final HashMap<String, String> headers;

		public HeaderInterceptor(String userAgent,
		                         HashMap<String, String> headers) {
			this.userAgent = userAgent;
			this.headers = headers;
		}

		@Override
		public Response intercept(@NonNull Chain chain) throws IOException {
			// Removing the header first ensures exactly one User-Agent; default headers are added
			// with addHeader, so a name the request already carries is sent twice rather than
			// replaced.
			Request.Builder builder =
					chain.request().newBuilder().removeHeader("User-Agent")
							.addHeader("User-Agent", userAgent);
			for (String key : headers.keySet()){
				builder.addHeader(key, headers.get(key));
			}
			return chain.proceed(builder.build());
		}
	}

  private static class BasicAuthenticator implements Authenticator {

    private final String credentials;

    public BasicAuthenticator(String credentials) {
      this.credentials = credentials;
    }

    /**
     * Returns the number of times request has been attempted.
     */
    private int countPriorResponses(Response response) {
      // Starts at 1 to count the given response itself, and each priorResponse link adds one.
      int result = 1;
      while ((response = response.priorResponse()) != null) {
        result++;
      }
      return result;
    }

    @Override public Request authenticate(@NonNull Route route, @NonNull Response response) {
      // With this limit the first and second challenges are retried with credentials and the third
      // gives up: counts 1 and 2 pass, while count 3 returns null, which ends retrying and returns
      // the last response.
      if (countPriorResponses(response) >= 3) {
        return null; // If we've failed 3 times, give up.
      }

      return response.request().newBuilder()
          .header("Authorization", credentials)
          .build();
    }
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

}
