package com.lorlazo.app.web;

import android.content.Context;

import com.zenrirex.web.RequestForm;
import com.zenrirex.web.WebService;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonWebService extends WebService {

    public JsonWebService(Context context, OkHttpClient httpClient, String url, RequestForm requestForm) {
        super(context, httpClient, url, requestForm);
    }

    @Override
    protected WebService.Response createResponse() {
        return new JsonResponse();
    }

    public class JsonResponse extends WebService.Response {
        private JSONObject json;

        @Override
        public void parse(String s) {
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
