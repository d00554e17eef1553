package com.lorlazo.app.web;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenrirex.web.HttpClientBuilder;
import com.zenrirex.web.RequestForm;
import com.lorlazo.app.MyApplication;

import app.navigation.AppInfo;
import app.util.Analytics;
import app.util.ErrorLogger;

import java.util.Locale;

import okhttp3.OkHttpClient;

/**
 * Builds the JSON requests to the configured site, all aimed at one script under the base URL from
 * MyApplication.getConfig. Every request goes through request, which adds the common device, app
 * and token fields. It also copies the WebView cookies for the site into both a Cookie header and
 * individual form fields. One OkHttpClient is built lazily and cached statically, with its headers
 * taken from AppInfo at first use. saveToken stores the session token that later requests send as
 * "_token".
 */
public class SiteApi {

    private static OkHttpClient client;

    /**
     * A null form is replaced, so the common fields and cookies always have a form to go into.
     */
    private static JsonWebService request(Context context, String action, String url, RequestForm requestForm, boolean addCookies) {
        if (requestForm == null) {
            requestForm = new RequestForm();
        }
        addCommonParams(context, requestForm);
        JsonWebService ws = new JsonWebService(context, getHttpClient(context), url, requestForm);
        String cookieStr = null;
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager.hasCookies()) {
                // Only the cookies for the configured base URL are read. Any failure is logged and
                // the request goes out without cookies.
                cookieStr = cookieManager.getCookie(MyApplication.getConfig(context).appConfig.url);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        if (cookieStr != null) {
            ws.addHeader("Cookie", cookieStr);
            // Each cookie is also sent as a form parameter
            String[] cookies = cookieStr.split("[;]");
            for (String cookie : cookies) {
                String[] parts = cookie.split("[=]", 2);
                if (parts.length > 1) {
                    requestForm.putString(parts[0].trim(), parts[1]);
                }
            }
        }
        return ws;
    }

    private static void addCommonParams(Context context, RequestForm requestForm) {
        requestForm.putString("app", "YOUR_APP_ID");
        requestForm.putInt("app_version", 65);
        requestForm.putString("os", "Android");
        requestForm.putInt("os_version", Build.VERSION.SDK_INT);
        requestForm.putInt("_apiversion", 1);
        requestForm.putString("locale", Locale.getDefault().getDisplayName());
        requestForm.putString("device_name", "");
        requestForm.putString("device_model", Build.MANUFACTURER + ":" + Build.MODEL);
        // The value is null until saveToken has stored one.
        requestForm.putString("_token", getSavedToken(context));
        requestForm.putString("HTTP_X_SC_APP_ID", "YOUR_SC_APP_ID");
        // The push token is attached only when Firebase returns a non-empty one, since it can be
        // null before registration completes.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null && !token.isEmpty()) {
            requestForm.putString("pushToken", token);
        }
    }

    private static OkHttpClient getHttpClient(Context context) {
        // The client is built once and reused. Its headers capture the AppInfo values at first
        // call, so AppInfo.init must already have run, as BaseApplication.onCreate ensures.
        if (client == null) {
            HttpClientBuilder builder = new HttpClientBuilder("RBWebService");
            builder.addHeader("_app_version", AppInfo.versionName);
            builder.addHeader("_os", AppInfo.platform);
            builder.addIntHeader("_os_version", Build.VERSION.SDK_INT);
            builder.addIntHeader("_apiversion", 1);
            String appUrl = MyApplication.getConfig(context).appConfig.url;
            // Basic auth is added only when the base URL contains this host suffix.
            if (appUrl.contains(".devserver.example")) {
                builder.basicAuth("YOUR_USERNAME", "YOUR_PASSWORD");
            }
            // The suffix is appended to the user agent that AppInfo assembled.
            builder.setUserAgent(AppInfo.userAgent + " SCAPP");
            client = builder.build(context);
        }
        return client;
    }

    private static String getSavedToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_KEY_TOKEN", null);
    }

    public static JsonWebService fetchAppData(Context context) {
        String endpoint = MyApplication.getConfig(context).appConfig.url;
        // The configured URL is used as a plain prefix, so it must end with a path separator. All
        // three calls hit the same script and are told apart by the "action" field, which this one
        // omits.
        String url = endpoint + "app.json.php";
        RequestForm form = new RequestForm();
        return request(context, "grabData", url, form, true);
    }

    public static JsonWebService registerPush(Context context) {
        String endpoint = MyApplication.getConfig(context).appConfig.url;
        String url = endpoint + "app.json.php";
        RequestForm form = new RequestForm();
        form.putString("action", "push");
        return request(context, "push", url, form, true);
    }

    public static JsonWebService sendPushTrackBack(Context context, String uuid, String pushUrl) {
        String endpoint = MyApplication.getConfig(context).appConfig.url;
        String url = endpoint + "app.json.php";
        RequestForm form = new RequestForm();
        form.putString("action", "push_read");
        form.putString("uuid", uuid);
        form.putString("url", pushUrl);
        return request(context, "sendPushTrackBackWithUuid", url, form, false);
    }

    public static void saveToken(Context context, String token) {
        // apply writes asynchronously, but the in-memory preferences update at once, so the read
        // on the next line already sees the new token.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_KEY_TOKEN", token).apply();
        Analytics.setKey("token", getSavedToken(context));
    }

}
