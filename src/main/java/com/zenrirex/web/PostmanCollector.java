/*
 * Captures each outgoing OkHttp request as an entry in a Postman-style JSON collection held in
 * static fields. RecordingInterceptor creates the collection when it is constructed. On each call
 * it passes the chain to recordRequest and then lets the request proceed, and recordRequest
 * creates the collection itself if none exists yet. All of this is skipped while ErrorLogger's log
 * level is 0. The requests and order arrays are the same objects stored inside collection, so
 * changes to them appear in collection directly.
 */
package com.zenrirex.web;

import android.text.TextUtils;

import app.navigation.AppInfo;

import app.util.CountryUtils;
import app.util.ErrorLogger;

import java.io.IOException;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records outgoing requests into a Postman collection.
 *
 * To enable this functionality, add {@link RecordingInterceptor} as an interceptor. Requests are only recorded while logging is enabled.
 */
public class PostmanCollector {

  /**
   * The Postman collection holding the recorded requests.
   */
  public static JSONObject collection;

  /**
   * Holds one JSON entry per distinct URL with its query string removed; this same array object is
   * stored under "requests" in collection.
   */
  private static JSONArray requests;
  /**
   * Runs parallel to requests: index i holds the id of the entry at index i of requests, and the
   * array is stored under "order".
   */
  private static JSONArray order;

  public static class RecordingInterceptor implements Interceptor {

    /**
     * Each construction replaces any earlier collection, so requests recorded before a new
     * interceptor is built are no longer in collection.
     */
    public RecordingInterceptor() {
      if (ErrorLogger.getLogLevel() > 0) {
        createCollection();
      }
    }

    @Override public Response intercept(Chain chain) throws IOException {
      if (ErrorLogger.getLogLevel() > 0) {
        recordRequest(chain);
      }
      return chain.proceed(chain.request());
    }

  }

  public static synchronized void recordRequest(Interceptor.Chain chain) {
    if (ErrorLogger.getLogLevel() == 0) return;
    if (collection == null) {
      createCollection();
    }
    Request r = chain.request();
    if (r == null || TextUtils.isEmpty(r.url().toString())) return;
    String name = r.url().toString();
    if (name.contains("?")) name = name.substring(0, name.indexOf("?"));
    String id = UUID.randomUUID().toString();
    try {
      // A request already recorded under the same name is replaced
      Integer offset = null;
      for (int i = 0; i < requests.length(); i++) {
        JSONObject o = requests.getJSONObject(i);
        if (CountryUtils.textEquals(name, o.getString("name"))) {
          offset = i;
          break;
        }
      }
      JSONObject json = new JSONObject();
      json.put("id", id);
      json.put("headers", r.headers().toString());
      json.put("url", r.url().toString());
      json.put("pathVariables", "");
      json.put("preRequestScript", "");
      json.put("method", r.method());
      JSONArray data = new JSONArray();
      // Only FormBody fields are copied into data; any other body, such as multipart, is recorded
      // with dataMode "params" and an empty data array.
      if (r.body() != null && r.body() instanceof FormBody) {
        FormBody fb = (FormBody) r.body();
        json.put("dataMode", "urlencoded");
        for (int i = 0; i < fb.size(); i++) {
          JSONObject o = new JSONObject();
          o.put("key", fb.name(i));
          o.put("value", fb.value(i));
          o.put("type", "text");
          o.put("enabled", true);
          data.put(o);
        }
      }else{
        json.put("dataMode", "params");
      }
      json.put("data", data);
      json.put("name", name);
      json.put("description", "");
      json.put("descriptionFormat", "html");
      json.put("time", System.currentTimeMillis());
      json.put("version", 2);
      json.put("responses", new JSONArray());
      json.put("tests", "");
      json.put("currentHelper", "normal");
      json.put("helperAttributes", "{}");
      json.put("collectionId", collectionId);
      json.put("synced", false);
      if (offset != null) {
        // Overwriting at the found offset keeps requests and order aligned and leaves the entry in
        // the same position, while the new random id replaces the old one in both arrays.
        requests.put(offset, json);
        order.put(offset, id);
      }else{
        requests.put(json);
        order.put(id);
      }
    }catch (Exception e) {
      ErrorLogger.logException(e);
    }
  }

  /**
   * Set by createCollection and written into every entry, which ties each entry to the current
   * collection; it is null until a collection exists.
   */
  private static String collectionId;

  private static synchronized void createCollection() {
    if (ErrorLogger.getLogLevel() == 0) return;
    try {
      collectionId = UUID.randomUUID().toString();
      collection = new JSONObject();
      collection.put("id", collectionId);
      collection.put("name", AppInfo.appLabel);
      collection.put("description", "");
      collection.put("folders", new JSONArray());
      collection.put("timestamp", System.currentTimeMillis());
      collection.put("synced", false);
      collection.put("remoteLink", "");
      requests = new JSONArray();
      collection.put("requests", requests);
      order = new JSONArray();
      collection.put("order", order);
    }catch (Exception e){
      ErrorLogger.logException(e);
    }
  }
}
