/*
 * Runs GeoNames place searches off the main thread. It tries each query in order and keeps the
 * first one that yields any parsed LocationRecord. onPostExecute then reports to the callback with
 * either the list or a no-results signal. The method returns the task after calling start.
 */
package com.zenrirex.siddurlib.sync;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.zenrirex.location.LocationRecord;

import app.util.BackgroundTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoNameSearch {
    /** The GeoNames service the searches go to; a caller or test can point it at another server. */
    private static String baseUrl = "http://api.geonames.org/";

    public static void setBaseUrl(String url) {
        GeoNameSearch.baseUrl = url;
    }

    @SuppressLint("StaticFieldLeak")
    public static AsyncTask<Void, Void, List<LocationRecord>> searchGeoNames(final String[] queries, final String countryBias, final String lang, final SearchCallback<List<LocationRecord>> callback) {
        return new BackgroundTask<Void, Void, List<LocationRecord>>() {
            @Override
            protected List<LocationRecord> doInBackground(Void... params) {
                try {
                    for (String query : queries) {
                        // The query is URL-encoded as UTF-8, while countryBias and lang are
                        // inserted as given. maxRows caps each response at 20 entries.
                        String url = baseUrl + "search?q=" + URLEncoder.encode(query, "UTF-8") +
                                "&countryBias=" + countryBias +
                                "&maxRows=20" +
                                "&style=FULL" +
                                "&lang=" + lang +
                                "&username=YOUR_GEONAMES_USERNAME" +
                                "&type=json";

                        // A new client is built for each query.
                        OkHttpClient httpClient = new OkHttpClient();

                        Request request = new Request.Builder().url(url).build();

                        Response response = httpClient.newCall(request).execute();
                        // The whole body is read into a string before JSON parsing; a body that is
                        // not a JSON object throws.
                        JSONObject json = new JSONObject(response.body().string());
                        JSONArray geonames = json.getJSONArray("geonames");
                        List<LocationRecord> results = new ArrayList<>();

                        for (int i = 0; i < geonames.length(); i++) {
                            JSONObject geoname = geonames.getJSONObject(i);

                            // An entry is skipped only when both countryCode is "PS" and
                            // toponymName is "East Jerusalem".
                            if (geoname.optString("countryCode").equals("PS") &&
                                geoname.optString("toponymName").equals("East Jerusalem"))
                                continue;

                            LocationRecord location = new LocationRecord();
                            location.parseJson(geoname);
                            results.add(location);
                        }

                        // An empty list, whether the server returned nothing or everything was
                        // filtered out, moves on to the next query.
                        if (results.size() > 0)
                            return results;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(List<LocationRecord> results) {
                // Both null (an error, or every query empty) and an empty list go to onNoResults.
                if (results == null || results.size() == 0)
                    callback.onNoResults();
                else
                    callback.onResults(results);
            }
        }.start(new Void[]{null});
    }

    /**
     * Exactly one of the two methods is called per search, after the background work finishes.
     */
    public interface SearchCallback <T> {
        void onResults(T data);
        void onNoResults();
    }
}
