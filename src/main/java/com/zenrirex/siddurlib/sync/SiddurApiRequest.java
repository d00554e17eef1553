/*
 * Runs API requests and parses their JSON responses. The response holds an "error" string and a
 * "data" field that may be an object, an array or a scalar. createResponse supplies an
 * AccountResponse to the base request. Its parse fills the fields once, and getErrorMessage, the
 * getters and isEmpty read them afterwards.
 */
package com.zenrirex.siddurlib.sync;

import android.content.Context;

import com.zenrirex.siddurlib.R;

import app.util.ErrorLogger;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenrirex.web.ApiRequest;
import com.zenrirex.web.RequestForm;

public class SiddurApiRequest extends ApiRequest {
    public SiddurApiRequest(Context context, OkHttpClient httpClient, String action, RequestForm form) {
        super(context, httpClient, action, form);
    }

    @Override
    protected ResponseHandler createResponse() {
        return new AccountResponse();
    }

    public class AccountResponse extends ApiRequest.ResponseHandler {
        private JSONObject dataObject;
        private JSONArray dataArray;
        private String dataString;
        private String errorMessage;

        @Override
        public String getErrorMessage(Context context) {
            // org.json's optString returns an empty string when "error" is absent, and the text
            // "null" is treated as no error too. In those cases the base class supplies the
            // message.
            if (errorMessage == null || errorMessage.length() == 0 || errorMessage.equals("null"))
                return super.getErrorMessage(context);

            // This exact server message is replaced with the localized login-required text; any
            // other message is shown as received.
            if (errorMessage.equals("Invalid token"))
                return context.getString(R.string.you_must_be_logged_in_to_use_this_feature_);

            return this.errorMessage;
        }

        @Override
        public void parse(String response) {
            // A null response leaves every field null, so isEmpty returns true.
            if (response == null)
                return;

            JSONObject json = null;

            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                // Malformed JSON is logged and the fields stay null, as with a null response.
                ErrorLogger.logException(e);
            }

            if (json == null)
                return;

            errorMessage = json.optString("error");

            // "data" is tried as an object, then as an array; the first match returns and leaves
            // the other fields null.
            dataObject = json.optJSONObject("data");
            if (dataObject != null)
                return;

            dataArray = json.optJSONArray("data");
            if (dataArray != null)
                return;

            // optString returns an empty string when "data" is absent, so dataString is never null
            // once this line runs. Example: {"data":true} stores "true".
            dataString = json.optString("data");
        }

        public JSONObject getDataObject() {
            return dataObject;
        }

        public JSONArray getDataArray() {
            return dataArray;
        }

        /**
         * Reports true when an error message is present, even if data was also parsed. Without an
         * error it is true only when parse returned before reading "data", meaning the response
         * was null or not valid JSON.
         */
        public boolean isEmpty() {
            if (errorMessage != null && errorMessage.length() > 0 && !errorMessage.equals("null"))
                return true;

            return dataObject == null && dataArray == null && dataString == null;
        }
    }
}
