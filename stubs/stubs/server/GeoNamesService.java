/*
 * Stand-in for the GeoNames search web service (api.geonames.org/search?q=...&type=json), as
 * GeoNameSearch calls it and LocationRecord.parseJson reads its answer: lists the places in
 * places.json beside this file (kept in the answer's shape) whose names match the query.
 */
package stubs.server;

import static stubs.server.StandInServer.readForm;
import static stubs.server.StandInServer.sendJson;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeoNamesService implements HttpHandler {

    private final JSONArray places;

    GeoNamesService(String placesJson) throws JSONException {
        places = new JSONObject(placesJson).getJSONArray("places");
    }

    /** GET search?q=...: the places whose name holds the query or is held in it, case aside. */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String q = readForm(ex).getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        JSONArray geonames = new JSONArray();
        try {
            for (int i = 0; i < places.length() && !q.isEmpty(); i++) {
                JSONObject place = places.getJSONObject(i);
                String name = place.getString("name").toLowerCase(Locale.ROOT);
                if (name.contains(q) || q.contains(name)) {
                    geonames.put(place);
                }
            }
            sendJson(ex, 200, new JSONObject().put("geonames", geonames));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
