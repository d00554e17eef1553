/*
 * Stand-in for the siddur web service that SiddurApi calls (POST baseUrl + call, url-encoded
 * form, answer {"error": ..., "data": ...} as SiddurApiRequest reads it): accounts with plain
 * passwords and issued tokens, Facebook sign-in, forgotten-password requests, push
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SiddurService implements HttpHandler {

    static final String INVALID_TOKEN = "Invalid token";

    private static final class Account {
        final long id;
        final String email;
        String password;
        /** Records by kind ("location", "lifecycle_event", "misheberach", "zmanim_push"), then by id. */
        final Map<String, Map<Long, Map<String, String>>> records = new HashMap<>();
        final Map<String, Map<String, String>> settings = new LinkedHashMap<>();

        Account(long id, String email) {
            this.id = id;
            this.email = email;
        }

        Map<Long, Map<String, String>> records(String kind) {
            return records.computeIfAbsent(kind, k -> new LinkedHashMap<>());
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

    /** Forgotten-password requests: email, time. */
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
                return new JSONArray(account.settings.values());
            case "post_user_app_settings":
                for (Map<String, String> s : indexed(form, "settings").values()) {
                    account.settings.put(s.get("name"), s);
                }
                return new JSONObject();
            case "get_locations":
                return list(account, "location", true);
            case "new_location":
                return create(account, "location", group(form, "location"));
            case "update_locations":
                return update(account, "location", indexed(form, "locations"));
            case "get_lifecycle_events":
                return list(account, "lifecycle_event", true);
            case "new_lifecycle_event":
                return create(account, "lifecycle_event", group(form, "lifecycle_event"));
            case "update_lifecycle_events":
                return update(account, "lifecycle_event", indexed(form, "lifecycle_events"));
            case "get_misheberachs":
                return list(account, "misheberach", true);
            case "new_misheberach":
                return create(account, "misheberach", group(form, "misheberach"));
            case "update_misheberachs":
                return update(account, "misheberach", indexed(form, "misheberachs"));
            case "get_zmanim_pushes":
                // Reminders live only on the server, so deleted ones are not listed.
                return list(account, "zmanim_push", false);
            case "new_zmanim_push":
                return create(account, "zmanim_push", group(form, "zmanim_push"));
            case "update_zmanim_pushes":
                return update(account, "zmanim_push", indexed(form, "zmanim_pushes"));
            default:
                throw new ApiError("Unknown call: " + call);
        }
    }

    // Accounts ---------------------------------------------------------------------------------

    /** The answer to a sign-in: a new token for the account. */
    private JSONObject session(Account account) throws JSONException {
        String token = randomHex(24);
        byToken.put(token, account);
        return new JSONObject().put("token", token);
    }

    private static String email(Map<String, String> form) {
        return form.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
    }

    private JSONObject login(Map<String, String> form) throws ApiError, JSONException {
        Account account = byEmail.get(email(form));
        if (account == null || account.password == null || !account.password.equals(form.get("password"))) {
            throw new ApiError("Invalid email or password");
        }
        return session(account);
    }

    private JSONObject register(Map<String, String> form) throws ApiError, JSONException {
        String email = email(form);
        if (byEmail.containsKey(email)) {
            throw new ApiError("An account with this email address already exists");
        }
        Account account = new Account(nextAccountId++, email);
        account.password = form.get("password");
        byEmail.put(email, account);
        return session(account);
    }

    /**
     * Signs in the account that the Facebook token belongs to. A token seen for the first time
     * is joined to the account of the request's _token when that is valid, else to a new account.
     */
    private JSONObject loginWithFacebook(Map<String, String> form) throws JSONException {
        String fbToken = form.get("facebook_access_token");
        Account account = byFacebook.get(fbToken);
        if (account == null) {
            account = byToken.get(form.get("_token"));
            if (account == null) {
                account = new Account(nextAccountId++, null);
            }
            byFacebook.put(fbToken, account);
        }
        return session(account);
    }

    private JSONObject forgot(Map<String, String> form) throws ApiError, JSONException {
        String email = email(form);
        if (!byEmail.containsKey(email)) {
            throw new ApiError("No account was found with that email address");
        }
        Map<String, String> reset = new LinkedHashMap<>();
        reset.put("email", email);
        reset.put("time", now());
        resets.add(reset);
        return new JSONObject().put("msg", "Instructions to reset your password have been sent to " + email + ".");
    }

    /** Registers a device for pushes (keyed by device_id); a valid _token ties it to its account. */
    private JSONObject push(Map<String, String> form) throws JSONException {
        Map<String, String> device = devices.computeIfAbsent(form.get("device_id"), k -> new LinkedHashMap<>());
        device.putAll(form);
        device.remove("_token");
        Account account = byToken.get(form.get("_token"));
        if (account != null) {
            device.put("account", Long.toString(account.id));
        }
        device.putIfAbsent("short_token", randomHex(3).toUpperCase(Locale.ROOT));
        return new JSONObject().put("short_token", device.get("short_token"));
    }

    // Records ----------------------------------------------------------------------------------

    private JSONArray list(Account account, String kind, boolean withDeleted) throws JSONException {
        JSONArray out = new JSONArray();
        for (Map.Entry<Long, Map<String, String>> e : account.records(kind).entrySet()) {
            if (withDeleted || !"Y".equals(e.getValue().get("is_deleted"))) {
                out.put(toJson(e.getKey(), e.getValue()));
            }
        }
        return out;
    }

    /** Stores the fields as sent; the app reads the answer's "id". */
    private JSONObject create(Account account, String kind, Map<String, String> fields) throws JSONException {
        Map<String, String> record = new LinkedHashMap<>(fields);
        record.putIfAbsent("is_deleted", "N");
        if (isBlank(record.get("date_modified"))) {
            record.put("date_modified", now());
        }
        long id = nextId++;
        account.records(kind).put(id, record);
        return toJson(id, record);
    }

    /** Applies each item to the account's record of its id; answers "success" by id for those found. */
    private JSONObject update(Account account, String kind, Map<Integer, Map<String, String>> items) throws JSONException {
        JSONObject out = new JSONObject();
        for (Map<String, String> item : items.values()) {
            String id = item.getOrDefault("id", "");
            Map<String, String> record = id.matches("\\d+") ? account.records(kind).get(Long.valueOf(id)) : null;
            if (record != null) {
                record.putAll(item);
                if (isBlank(item.get("date_modified"))) {
                    record.put("date_modified", now());
                }
                out.put(id, "success");
            }
        }
        return out;
    }

    /** A record as the app reads it: "id" and the request's field names. */
    private static JSONObject toJson(long id, Map<String, String> record) throws JSONException {
        return new JSONObject(record).put("id", id);
    }
}
