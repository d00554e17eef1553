/*
 * Runs one HTTP call through a supplied OkHttpClient and hands the body text to a ResponseHandler
 * that the subclass creates. executeSync builds the request from the url, the Method and an
 * optional RequestForm, adds per-request headers and executes it. It then calls parse on the raw
 * body and stores the first failure on the handler instead of throwing. executeAsync wraps the
 * same work in a BackgroundTask and passes the handler to a callback. describeError turns a
 * failure into a user-facing message by walking its cause chain.
 */
package com.zenrirex.web;

import android.content.Context;

import app.util.BackgroundTask;
import app.util.CountryUtils;
import app.util.ErrorLogger;

import java.net.UnknownHostException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class ApiRequest {


	public enum Method { POST, GET, PUT, DELETE }

	/**
	 * Defaults to POST and, through the next constructor, to not logging response bodies.
	 */
	public ApiRequest(Context context, OkHttpClient client, String url, RequestForm params) {
		this(context, client, url, params, Method.POST);
	}

	private final Context context;
	private final OkHttpClient client;
	private final String url;
	private final RequestForm params;
	private final Method method;
	private final boolean logBody;

	/**
	 * Created by the first addHeader; a repeated name overwrites the earlier value, and headers
	 * added after a call still apply to later calls on the same instance.
	 */
	private HashMap<String,String> headers;

	public void addHeader(String k, String v) {
		if (headers == null) {
			headers = new HashMap<>();
		}
		headers.put(k,v);
	}

	public ApiRequest(Context context, OkHttpClient client, String url, RequestForm params, Method method) {
		this(context, client, url, params, method, false);
	}

	public ApiRequest(Context context, OkHttpClient client, String url, RequestForm params, Method method, boolean logBody) {
		this.context = context;
		this.client = client;
		this.url = url;
		this.params = params;
		this.method = method;
		this.logBody = logBody;
	}


	public interface ResponseCallback<T extends ApiRequest.ResponseHandler> {
		public void onResult(T response);
	}

	public abstract static class ResponseHandler {
		public abstract void parse(String raw);

		/**
		 * Returns null when no failure was recorded, or when nothing in the cause chain is a known
		 * connection problem; the context argument is not used here.
		 */
		public String getErrorMessage(Context context) {
			if (exception != null) {
				return describeError(exception);
			}
			return null;
		}

		private Exception exception;

		public void setException(Exception exception) {
			this.exception = exception;
		}
	}

	/**
	 * Checks the throwable itself first, then recurses into getCause until a known type matches;
	 * for example an IOException wrapping an UnknownHostException yields "Could Not Connect to
	 * Server", while a chain with no match yields null.
	 */
	private static String describeError(Throwable e) {
		final String message;
		if (e instanceof NoConnectionException) {
			message = "No Internet Connection Found";
		}else if (e  instanceof UnknownHostException){
			message = "Could Not Connect to Server";
		}else{
			message = null;
		}
		if (message == null && e.getCause() != null) {
			return describeError(e.getCause());
		}
		return message;
	}

	/**
	 * Non-static inner class, so each instance needs an enclosing ApiRequest; executeSync creates
	 * one when CountryUtils reports no network, and in that case no request is sent.
	 */
	public class NoConnectionException extends Exception {
	}

	/**
	 * Static counter for requests made.
	 * Used to trace requests through the log file.
	 */
	private static int requestCounter;

	public <T extends ResponseHandler> void executeAsync(final ResponseCallback<T> callback) {
		new ExecuteTask<T>(this, callback).start((Void) null);
	}

	public <T extends ResponseHandler> T executeSync() {
		// Because the cast is unchecked, the caller's T must match what createResponse returns,
		// otherwise a ClassCastException appears where the result is assigned.
		T response = (T) createResponse();
		String prefix;
		// The guard stops the counter at Integer.MAX_VALUE instead of letting it wrap to a
		// negative number; the resulting prefix, such as "[42] ", tags every log line of this
		// call.
		synchronized (ApiRequest.class) {
			if(requestCounter < Integer.MAX_VALUE) requestCounter++;
			prefix = "[" + Integer.toString(requestCounter)+"] ";
		}
		Response apiResponse = null;
		Exception hitException = null;
		String responseString = null;
		if (!CountryUtils.isNetworkAvailable(context)){
			hitException = new NoConnectionException();
		}else {
			RequestBody requestBody = null;
			String methodString = null;
			Request.Builder builder = new Request.Builder()
					.url(url);
			switch (method) {
			case GET:
				methodString = "GET";
				if (params != null) {
					// For GET the form becomes query parameters on the url rather than a body;
					// toHttpUrl throws IllegalStateException if the form holds files.
					builder.url(params.toHttpUrl(url));
					builder.get();
				}
				break;
			case PUT:
				methodString = "PUT";
				if (params != null) {
					requestBody = params.toRequestBody();
					builder.put(requestBody);
				} else {
					builder.put(RequestBody.create(null, new byte[0]));
				}
				break;
			case DELETE:
				methodString = "DELETE";
				if (params != null) {
					requestBody = params.toRequestBody();
					builder.delete(requestBody);
				} else {
					builder.delete();
				}
				break;
      default:
        methodString = "POST";
      	if (params != null) {
          requestBody = params.toRequestBody();
          builder.post(requestBody);
        } else {
          builder.post(RequestBody.create(null, new byte[0]));
        }
			}
			if (headers != null) {
				for (String headerName : headers.keySet()) {
					builder.addHeader(headerName, headers.get(headerName));
				}
			}
			Request request = builder.build();
			if (ErrorLogger.getLogLevel() >= 3) {
				String rp = params==null?null:params.toString();
				ErrorLogger.debug("RBApiClient", prefix + methodString + ": " + request.url() + " : " + rp);
			}
			try {
				apiResponse = client.newCall(request).execute();
				ResponseBody apiResponseBody = apiResponse.body();
				if (apiResponseBody != null) {
					// string() reads the whole body into memory; responseString stays null when
					// the body is absent or the call throws.
					responseString = apiResponseBody.string();
					if (ErrorLogger.getLogLevel() >= 3) {
						if (logBody) {
							ErrorLogger.debug("RBApiClient", prefix + "Response: " + responseString);
						}else{
							ErrorLogger.debug("RBApiClient", prefix + "Got Response");
						}
					}
				}
				else responseString = null;
			} catch (Exception e) {
				ErrorLogger.warn("RBApiClient", prefix + "Request as string failed");
				hitException = e;
			}
			try{
				// parse runs even after a transport failure and then receives null, so handlers
				// must accept a null argument.
				response.parse(responseString);
			}catch (Exception e){
				// A transport error takes precedence: a parse error is kept only when the call
				// itself succeeded.
				if(hitException == null) hitException = e;
				ErrorLogger.error("RBApiClient", prefix + "Parse response failed", e);
			}
		}
		if (hitException != null) {
			ErrorLogger.debug("RBApiClient", prefix + "hitException String: " + describeError(hitException));
			ErrorLogger.logError("RBApiClient", prefix + "hitException: " + hitException.getMessage(), hitException, false);
		}
		if (responseString == null) ErrorLogger.warn("RBApiClient", prefix + "Null raw response");
		if (response == null) ErrorLogger.warn("RBApiClient", prefix + "Null Response");
		// Callers learn of errors only from the exception stored here, since executeSync never
		// throws for network or parse problems.
		if (hitException != null && response != null) {
			response.setException(hitException);
		}
		return response;
	}

	private static class ExecuteTask<T extends ResponseHandler> extends BackgroundTask<Void,Void, T> {
		private final ApiRequest request;
		private final ResponseCallback<T> callback;

		private ExecuteTask(ApiRequest request, ResponseCallback<T> callback) {
			this.request = request;
			this.callback = callback;
		}

		/**
		 * The whole synchronous call, network and parsing included, runs in doInBackground;
		 * onPostExecute then passes the handler to the callback, or does nothing if the callback
		 * is null.
		 */
		@Override protected T doInBackground(Void... voids) {
			return request.executeSync();
		}

		@Override protected void onPostExecute(T t) {
			if (callback != null) {
				callback.onResult(t);
			}

		}
	}

	protected abstract ResponseHandler createResponse();

}
