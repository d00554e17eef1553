/*
 * Stand-in for the siddur web service that SiddurApi calls (POST baseUrl + call, url-encoded
 * form, answer {"error": ..., "data": ...} as SiddurApiRequest reads it): accounts with salted
 * SHA-256 password hashes and issued tokens, Facebook sign-in, forgotten-password requests, push
 * registrations, and per-account locations, lifecycle events, misheberach names, zmanim push
 * reminders and app settings, all kept in memory.
 */
package stubs.server;

import static stubs.server.StandInServer.group;
import static stubs.server.StandInServer.indexed;
import static stubs.server.StandInServer.isBlank;
import static stubs.server.StandInServer.now;
import static stubs.server.StandInServer.randomHex;
import static stubs.server.StandInServer.readForm;
import static stubs.server.StandInServer.sendJson;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SiddurService implements HttpHandler {

    static final String INVALID_TOKEN = "Invalid token";

    /** The records kept per account: the request field names, which are also the answer's keys. */
    enum Kind {
        LOCATION(new String[]{"name", "latitude", "longitude"},
                "name", "latitude", "longitude", "altitude", "time_zone", "in_israel", "candle_lighting_offset",
                "date_modified", "is_deleted"),
        LIFECYCLE_EVENT(new String[]{"name", "date_hebrew"},
                "name", "date_hebrew", "type", "date_modified", "is_deleted"),
        MISHEBERACH(new String[]{"first_name"},
                "first_name", "mothers_name", "gender", "is_public", "date_modified", "is_deleted"),
        ZMANIM_PUSH(new String[]{"zmanim_id", "lat", "long"},
                "zmanim_id", "location_id", "lat", "long", "altitude", "location_name", "englishName", "hebrewName",
                "time_offset", "time_zone", "days", "is_deleted", "date_modified");

        final List<String> required;
        final List<String> fields;

        Kind(String[] required, String... fields) {
            this.required = Arrays.asList(required);
            this.fields = Arrays.asList(fields);
        }
    }

    private static final Set<String> DECIMALS = Set.of("latitude", "longitude", "altitude", "lat", "long");
    private static final Set<String> INTEGERS = Set.of("candle_lighting_offset", "time_offset");
    private static final Set<String> YES_NO = Set.of("in_israel", "is_deleted", "is_public");

    private static final class Account {
        final long id;
        final String email;
        String salt, hash;
        final Map<Kind, Map<Long, Map<String, String>>> records = new EnumMap<>(Kind.class);
        final Map<String, Map<String, String>> settings = new LinkedHashMap<>();

        Account(long id, String email) {
            this.id = id;
            this.email = email;
            for (Kind k : Kind.values()) {
                records.put(k, new LinkedHashMap<>());
            }
        }
    }

    /** A failed call: its message goes out as "error". */
    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;

        ApiError(String message) {
            super(message);
        }
    }

    private long nextId = 1;        // record ids
    private long nextAccountId = 1;
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byFacebook = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    private final List<Map<String, String>> resets = new ArrayList<>();

    // What the server was told, for callers in the same process (tests) ------------------------

    /** Push registrations (the "push" call's fields, plus account and short_token), by device. */
    public synchronized List<Map<String, String>> getPushRegistrations() {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> d : devices.values()) {
            out.add(new LinkedHashMap<>(d));
        }
        return out;
    }

    /** Forgotten-password requests: email, code, time. */
    public synchronized List<Map<String, String>> getPasswordResets() {
        return new ArrayList<>(resets);
    }

    // Routing ----------------------------------------------------------------------------------

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = readForm(ex);
        String call = ex.getRequestURI().getPath().substring("/siddur/".length());
        JSONObject out = new JSONObject();
        try {
            try {
                out.put("error", JSONObject.NULL);
                out.put("data", answer(call, form));
            } catch (ApiError e) {
                out.put("error", e.getMessage());
                out.put("data", JSONObject.NULL);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        sendJson(ex, 200, out);
    }

    private Object answer(String call, Map<String, String> form) throws ApiError, JSONException {
        switch (call) {
            case "login":
                return login(form);
            case "login_with_facebook":
                return loginWithFacebook(form);
            case "register":
                return register(form);
            case "forgot":
                return forgot(form);
            case "push":
                return push(form);
            default:
                break;
        }
        Account account = byToken.get(form.get("_token"));
        if (account == null) {
            throw new ApiError(INVALID_TOKEN);
        }
        switch (call) {
            case "get_user_app_settings":
                return getSettings(account, form.getOrDefault("gt_datetime", "0000-00-00 00:00:00"));
            case "post_user_app_settings":
                return postSettings(account, indexed(form, "settings"));
            case "get_locations":
                return list(account, Kind.LOCATION, true);
            case "new_location":
                return create(account, Kind.LOCATION, group(form, "location"));
            case "update_locations":
                return update(account, Kind.LOCATION, indexed(form, "locations"));
            case "get_lifecycle_events":
                return list(account, Kind.LIFECYCLE_EVENT, true);
            case "new_lifecycle_event":
                return create(account, Kind.LIFECYCLE_EVENT, group(form, "lifecycle_event"));
            case "update_lifecycle_events":
                return update(account, Kind.LIFECYCLE_EVENT, indexed(form, "lifecycle_events"));
            case "get_misheberachs":
                return list(account, Kind.MISHEBERACH, true);
            case "new_misheberach":
                return create(account, Kind.MISHEBERACH, group(form, "misheberach"));
            case "update_misheberachs":
                return update(account, Kind.MISHEBERACH, indexed(form, "misheberachs"));
            case "get_zmanim_pushes":
                // Reminders live only on the server, so deleted ones are not listed.
                return list(account, Kind.ZMANIM_PUSH, false);
            case "new_zmanim_push":
                return create(account, Kind.ZMANIM_PUSH, group(form, "zmanim_push"));
            case "update_zmanim_pushes":
                return update(account, Kind.ZMANIM_PUSH, indexed(form, "zmanim_pushes"));
            default:
                throw new ApiError("Unknown call: " + call);
        }
    }

    // Accounts ---------------------------------------------------------------------------------

    private String issueToken(Account account) {
        String token = randomHex(24);
        byToken.put(token, account);
        return token;
    }

    private JSONObject session(Account account, boolean isNew) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("token", issueToken(account));
        data.put("user_id", account.id);
        data.put("email", account.email == null ? JSONObject.NULL : account.email);
        data.put("new_account", isNew);
        return data;
    }

    private static String email(Map<String, String> form) {
        return form.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
    }

    private JSONObject login(Map<String, String> form) throws ApiError, JSONException {
        String email = email(form);
        String password = form.get("password");
        if (email.isEmpty() || isBlank(password)) {
            throw new ApiError("Please enter your email and password");
        }
        Account account = byEmail.get(email);
        if (account == null || account.hash == null || !StandInServer.checkPassword(account.salt, account.hash, password)) {
            throw new ApiError("Invalid email or password");
        }
        return session(account, false);
    }

    private JSONObject register(Map<String, String> form) throws ApiError, JSONException {
        String email = email(form);
        String password = form.get("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError("Please enter a valid email address");
        }
        if (password == null || password.length() < 4) {
            throw new ApiError("The password must be at least 4 characters long");
        }
        if (byEmail.containsKey(email)) {
            throw new ApiError("An account with this email address already exists");
        }
        Account account = new Account(nextAccountId++, email);
        account.salt = randomHex(16);
        account.hash = StandInServer.hashPassword(account.salt, password);
        byEmail.put(email, account);
        return session(account, true);
    }

    /**
     * Signs in the account that the Facebook token belongs to. A token seen for the first time
     * is joined to the account of the request's _token when that is valid, else to a new account.
     */
    private JSONObject loginWithFacebook(Map<String, String> form) throws ApiError, JSONException {
        String fbToken = form.get("facebook_access_token");
        if (isBlank(fbToken)) {
            throw new ApiError("Facebook login failed: no access token was sent");
        }
        Account account = byFacebook.get(fbToken);
        boolean isNew = false;
        if (account == null) {
            account = byToken.get(form.get("_token"));
            if (account == null) {
                account = new Account(nextAccountId++, null);
                isNew = true;
            }
            byFacebook.put(fbToken, account);
        }
        return session(account, isNew);
    }

    private JSONObject forgot(Map<String, String> form) throws ApiError, JSONException {
        String email = email(form);
        if (email.isEmpty()) {
            throw new ApiError("Please enter your email address");
        }
        if (!byEmail.containsKey(email)) {
            throw new ApiError("No account was found with that email address");
        }
        Map<String, String> reset = new LinkedHashMap<>();
        reset.put("email", email);
        reset.put("code", randomHex(8));
        reset.put("time", now());
        resets.add(reset);
        JSONObject data = new JSONObject();
        data.put("msg", "Instructions to reset your password have been sent to " + email + ".");
        return data;
    }

    /** Registers a device for pushes (keyed by device_id); a valid _token ties it to its account. */
    private JSONObject push(Map<String, String> form) throws ApiError, JSONException {
        String key = !isBlank(form.get("device_id")) ? form.get("device_id") : form.get("push_token");
        if (isBlank(key)) {
            throw new ApiError("No device_id or push_token was sent");
        }
        Map<String, String> device = devices.computeIfAbsent(key, k -> new LinkedHashMap<>());
        for (String f : new String[]{"os", "os_version", "app", "app_version", "device_id", "device_name",
                "device_model", "push_token", "language", "locale"}) {
            if (form.get(f) != null) {
                device.put(f, form.get(f));
            }
        }
        Account account = byToken.get(form.get("_token"));
        if (account != null) {
            device.put("account", Long.toString(account.id));
        }
        if (!device.containsKey("short_token")) {
            device.put("short_token", randomHex(3).toUpperCase(Locale.ROOT));
        }
        device.put("date_modified", now());
        JSONObject data = new JSONObject();
        data.put("short_token", device.get("short_token"));
        data.put("device_id", key);
        return data;
    }

    // Settings ---------------------------------------------------------------------------------

    private JSONArray getSettings(Account account, String after) throws JSONException {
        JSONArray out = new JSONArray();
        for (Map<String, String> s : account.settings.values()) {
            if (s.get("date_modified").compareTo(after) > 0) {
                JSONObject o = new JSONObject();
                o.put("name", s.get("name"));
                o.put("value", s.get("value"));
                o.put("date_modified", s.get("date_modified"));
                out.put(o);
            }
        }
        return out;
    }

    /** Keeps each setting unless the stored one is newer; answers "success" or "outdated" by name. */
    private JSONObject postSettings(Account account, Map<Integer, Map<String, String>> items) throws ApiError, JSONException {
        if (items.isEmpty()) {
            throw new ApiError("No settings were sent");
        }
        JSONObject out = new JSONObject();
        for (Map<String, String> item : items.values()) {
            String name = item.get("name");
            if (isBlank(name)) {
                continue;
            }
            String date = isBlank(item.get("date_modified")) ? now() : item.get("date_modified");
            Map<String, String> old = account.settings.get(name);
            if (old != null && old.get("date_modified").compareTo(date) > 0) {
                out.put(name, "outdated");
                continue;
            }
            Map<String, String> s = new LinkedHashMap<>();
            s.put("name", name);
            s.put("value", item.getOrDefault("value", ""));
            s.put("date_modified", date);
            account.settings.put(name, s);
            out.put(name, "success");
        }
        return out;
    }

    // Records ----------------------------------------------------------------------------------

    private JSONArray list(Account account, Kind kind, boolean withDeleted) throws JSONException {
        JSONArray out = new JSONArray();
        for (Map.Entry<Long, Map<String, String>> e : account.records.get(kind).entrySet()) {
            if (withDeleted || !"Y".equals(e.getValue().get("is_deleted"))) {
                out.put(toJson(kind, e.getKey(), e.getValue()));
            }
        }
        return out;
    }

    private JSONObject create(Account account, Kind kind, Map<String, String> fields) throws ApiError, JSONException {
        for (String f : kind.required) {
            if (isBlank(fields.get(f))) {
                throw new ApiError("Missing field: " + f);
            }
        }
        String bad = invalidField(fields);
        if (bad != null) {
            throw new ApiError("Invalid value for " + bad + ": " + fields.get(bad));
        }
        Map<String, String> record = new LinkedHashMap<>();
        for (String f : kind.fields) {
            record.put(f, fields.get(f));
        }
        for (String f : YES_NO) {
            if (kind.fields.contains(f) && isBlank(record.get(f))) {
                record.put(f, "N");
            }
        }
        if (isBlank(record.get("date_modified"))) {
            record.put("date_modified", now());
        }
        long id = nextId++;
        account.records.get(kind).put(id, record);
        return toJson(kind, id, record);
    }

    /**
     * Applies each item to the account's record of its id (only the fields it sends); an item
     * without an id is added. Answers a status by id: "success", "not found" or the problem.
     */
    private JSONObject update(Account account, Kind kind, Map<Integer, Map<String, String>> items) throws ApiError, JSONException {
        if (items.isEmpty()) {
            throw new ApiError("Nothing to update");
        }
        JSONObject out = new JSONObject();
        Map<Long, Map<String, String>> records = account.records.get(kind);
        for (Map<String, String> item : items.values()) {
            String idText = item.getOrDefault("id", "").trim();
            if (idText.isEmpty() || idText.equals("(null)")) {
                if ("Y".equals(item.get("is_deleted"))) {
                    continue; // never reached the server, so there is nothing to delete
                }
                try {
                    out.put(create(account, kind, item).getString("id"), "success");
                } catch (ApiError e) {
                    out.put("new", e.getMessage());
                }
                continue;
            }
            Map<String, String> record = null;
            try {
                record = records.get(Long.valueOf(idText));
            } catch (NumberFormatException ignored) {
                // not one of ours
            }
            if (record == null) {
                out.put(idText, "not found");
                continue;
            }
            String bad = invalidField(item);
            if (bad != null) {
                out.put(idText, "Invalid value for " + bad + ": " + item.get(bad));
                continue;
            }
            for (String f : kind.fields) {
                if (item.containsKey(f)) {
                    record.put(f, item.get(f));
                }
            }
            if (isBlank(item.get("date_modified"))) {
                record.put("date_modified", now());
            }
            out.put(idText, "success");
        }
        return out;
    }

    /** The first field whose value does not fit its kind (number, Y/N, month/day/year), or null. */
    private static String invalidField(Map<String, String> fields) {
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String f = e.getKey(), v = e.getValue();
            if (isBlank(v)) {
                continue;
            }
            try {
                if (DECIMALS.contains(f)) {
                    Double.parseDouble(v);
                } else if (INTEGERS.contains(f)) {
                    Integer.parseInt(v.trim());
                }
            } catch (NumberFormatException ex) {
                return f;
            }
            if (YES_NO.contains(f) && !v.equals("Y") && !v.equals("N")) {
                return f;
            }
            if (f.equals("date_hebrew") && !v.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
                return f;
            }
        }
        return null;
    }

    /** A record as the app reads it: "id" and the request's field names, numbers as numbers. */
    private static JSONObject toJson(Kind kind, long id, Map<String, String> record) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        for (String f : kind.fields) {
            String v = record.get(f);
            if (v == null || v.isEmpty()) {
                o.put(f, DECIMALS.contains(f) || INTEGERS.contains(f) ? JSONObject.NULL : (v == null ? JSONObject.NULL : v));
            } else if (DECIMALS.contains(f)) {
                o.put(f, Double.parseDouble(v));
            } else if (INTEGERS.contains(f) || (f.equals("location_id") && v.matches("-?\\d{1,18}"))) {
                o.put(f, Long.parseLong(v.trim()));
            } else {
                o.put(f, v);
            }
        }
        return o;
    }
}
