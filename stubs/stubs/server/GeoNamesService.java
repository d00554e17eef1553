/*
 * Stand-in for the GeoNames search web service (api.geonames.org/search?q=...&type=json), as
 * GeoNameSearch calls it and LocationRecord.parseJson reads its answer: searches the place list
 * in places.json beside this file and answers in GeoNames' JSON shape.
 */
package stubs.server;

import static stubs.server.StandInServer.isBlank;
import static stubs.server.StandInServer.readForm;
import static stubs.server.StandInServer.sendJson;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeoNamesService implements HttpHandler {

    private final List<JSONObject> places = new ArrayList<>();

    GeoNamesService(String placesJson) throws JSONException {
        JSONArray list = new JSONObject(placesJson).getJSONArray("places");
        for (int i = 0; i < list.length(); i++) {
            places.add(list.getJSONObject(i));
        }
    }

    /**
     * GET search: q (required), countryBias (puts that country first), maxRows (default 100),
     * lang (a name in that language where the list has one), style (FULL adds alternateNames),
     * username (required, as GeoNames asks), type (json).
     */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = readForm(ex);
        try {
            if (!ex.getRequestURI().getPath().equals("/search")) {
                sendJson(ex, 404, status("the service does not exist", 24));
                return;
            }
            if (isBlank(params.get("username"))) {
                sendJson(ex, 200, status("Please add a username to each call in order for geonames to be able to identify the calling application and count the credits usage.", 10));
                return;
            }
            String q = normalize(params.get("q"));
            if (q.isEmpty()) {
                sendJson(ex, 200, status("error parsing parameter 'q'", 14));
                return;
            }
            int maxRows = 100;
            try {
                maxRows = Math.max(1, Math.min(1000, Integer.parseInt(params.getOrDefault("maxRows", "100"))));
            } catch (NumberFormatException ignored) {
                // GeoNames keeps its default too
            }
            String bias = params.get("countryBias");
            String lang = params.get("lang");
            boolean full = "FULL".equalsIgnoreCase(params.get("style"));

            List<JSONObject> found = new ArrayList<>();
            List<Integer> ranks = new ArrayList<>();
            for (JSONObject place : places) {
                int rank = rank(place, q);
                if (rank >= 0) {
                    found.add(place);
                    ranks.add(rank);
                }
            }
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < found.size(); i++) {
                order.add(i);
            }
            order.sort(Comparator
                    .comparingInt((Integer i) -> bias != null && bias.equalsIgnoreCase(found.get(i).optString("countryCode")) ? 0 : 1)
                    .thenComparingInt(ranks::get)
                    .thenComparingLong(i -> -found.get(i).optLong("population")));

            JSONArray geonames = new JSONArray();
            for (int i = 0; i < order.size() && i < maxRows; i++) {
                geonames.put(toGeoName(found.get(order.get(i)), lang, full));
            }
            JSONObject out = new JSONObject();
            out.put("totalResultsCount", found.size());
            out.put("geonames", geonames);
            sendJson(ex, 200, out);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject status(String message, int value) {
        try {
            return new JSONObject().put("status", new JSONObject().put("message", message).put("value", value));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 0 a name equals the query, 1 starts with it, 2 contains it, 3 the query holds the name as words; -1 no match. */
    private static int rank(JSONObject place, String q) {
        int best = -1;
        for (String name : names(place)) {
            String n = normalize(name);
            if (n.isEmpty()) {
                continue;
            }
            int r = n.equals(q) ? 0 : n.startsWith(q) ? 1 : n.contains(q) ? 2
                    : (" " + q + " ").contains(" " + n + " ") ? 3 : -1;
            if (r >= 0 && (best < 0 || r < best)) {
                best = r;
            }
        }
        return best;
    }

    private static List<String> names(JSONObject place) {
        List<String> names = new ArrayList<>();
        names.add(place.optString("name"));
        names.add(place.optString("asciiName"));
        JSONObject alt = place.optJSONObject("alternateNames");
        if (alt != null) {
            for (Iterator<String> it = alt.keys(); it.hasNext(); ) {
                names.add(alt.optString(it.next()));
            }
        }
        return names;
    }

    /** Lower case, accents dropped, punctuation as spaces, single spaces. */
    private static String normalize(String s) {
        if (s == null) {
            return "";
        }
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private static JSONObject toGeoName(JSONObject place, String lang, boolean full) throws JSONException {
        JSONObject alt = place.optJSONObject("alternateNames");
        String name = place.optString("name");
        if (lang != null && alt != null && alt.has(lang)) {
            name = alt.optString(lang);
        }
        JSONObject g = new JSONObject();
        g.put("geonameId", place.optLong("geonameId"));
        g.put("name", name);
        g.put("toponymName", place.optString("name"));
        g.put("asciiName", place.optString("asciiName"));
        g.put("lat", place.optString("lat"));
        g.put("lng", place.optString("lng"));
        g.put("countryCode", place.optString("countryCode"));
        g.put("countryName", place.optString("countryName"));
        g.put("adminCode1", place.optString("adminCode1"));
        g.put("adminName1", place.optString("adminName1"));
        g.put("fcl", "P");
        g.put("fcode", place.optString("fcode", "PPL"));
        g.put("population", place.optLong("population"));
        if (place.has("elevation")) {
            g.put("elevation", place.optInt("elevation"));
        }
        String zone = place.optString("timeZoneId");
        ZoneId zoneId = ZoneId.of(zone);
        int year = LocalDate.now().getYear();
        JSONObject tz = new JSONObject();
        tz.put("timeZoneId", zone);
        // GeoNames gives the offset on 1 January as gmtOffset and on 1 July as dstOffset, in hours.
        tz.put("gmtOffset", hours(zoneId, LocalDate.of(year, 1, 1)));
        tz.put("dstOffset", hours(zoneId, LocalDate.of(year, 7, 1)));
        g.put("timezone", tz);
        if (full && alt != null) {
            JSONArray names = new JSONArray();
            for (Iterator<String> it = alt.keys(); it.hasNext(); ) {
                String l = it.next();
                names.put(new JSONObject().put("name", alt.optString(l)).put("lang", l));
            }
            g.put("alternateNames", names);
        }
        return g;
    }

    private static double hours(ZoneId zone, LocalDate date) {
        ZoneOffset offset = zone.getRules().getOffset(date.atStartOfDay(zone).toInstant());
        return offset.getTotalSeconds() / 3600.0;
    }
}
