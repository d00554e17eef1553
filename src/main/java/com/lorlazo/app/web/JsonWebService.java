/*
 * Specializes ApiRequest so each response body is parsed into a JSONObject. The base class gets
 * its handler from createResponse and hands the body to parse. Callers then use getJson or isEmpty
 * on the handler.
 */
package com.lorlazo.app.web;

import android.content.Context;

import com.zenrirex.web.ApiRequest;
import com.zenrirex.web.RequestForm;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonWebService extends ApiRequest {

    public JsonWebService(Context context, OkHttpClient httpClient, String url, RequestForm requestForm) {
        super(context, httpClient, url, requestForm);
    }

    @Override
    protected ApiRequest.ResponseHandler createResponse() {
        // A new handler is created each time this is called, so parsed state is not shared between
        // responses.
        return new JsonResponse();
    }

    public class JsonResponse extends ApiRequest.ResponseHandler {
        private JSONObject json;

        @Override
        public void parse(String s) {
            // A null body leaves json null.
            if (s == null) {
                return;
            }
            try {
                json = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public JSONObject getJson() {
            return json;
        }

        public boolean isEmpty() {
            return json == null;
        }
    }
}
