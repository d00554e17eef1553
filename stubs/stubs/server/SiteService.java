/*
 * Stand-in for the synagogue's own site (config.json's SC_URL): app.json.php, which answers
 * SiteApi's three calls (the app data, action=push, action=push_read), and the plain pages the
 * app opens (cal.php, members/my-account.php, logout.php, getapp, the drawer's pages, donate.php,
 * payment.php and app-link.php, the ext_url/payment URL that carries the app's login to a
 * browser). The congregation's data comes from site.json beside this file.
 */
package stubs.server;

import static stubs.server.StandInServer.cookies;
import static stubs.server.StandInServer.esc;
import static stubs.server.StandInServer.isBlank;
import static stubs.server.StandInServer.now;
import static stubs.server.StandInServer.randomHex;
import static stubs.server.StandInServer.readForm;
import static stubs.server.StandInServer.sendHtml;
import static stubs.server.StandInServer.sendJson;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves a JSON endpoint and HTML pages from one handler, keeping all state in memory and running
 * one request at a time through synchronized methods. The site data is read once with "{base}"
 * replaced by the base URL, and its members list gives sign-ins keyed by lowercased email.
 * app.json.php gives each unknown device a random token and ties it to the web session from the
 * cookie or a same-named form field, dropped when no member matches. The account page sets that
 * session cookie on sign-in, and app-link.php copies a device's live session into a cookie before
 * redirecting to url.
 */
public final class SiteService implements HttpHandler {

    /** The web login's cookie; the app sends it back in the Cookie header and as a form field. */
    static final String SESSION_COOKIE = "SCSESSID";

    private static final class Member {
        String email, password, firstName, lastName, samId;
    }

    /** One app install, known by the token app.json.php issued to it. */
    private static final class Device {
        final String token;
        String pushToken, sessionId;

        Device(String token) {
            this.token = token;
        }
    }

    private final String base;
    private final JSONObject data;
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, String> webSessions = new HashMap<>(); // session id -> member email
    private final Map<String, Device> devices = new LinkedHashMap<>(); // app token -> device
    private final List<Map<String, String>> pushReads = new ArrayList<>();

    SiteService(String base, String siteJson) throws JSONException {
        this.base = base;
        this.data = new JSONObject(siteJson.replace("{base}", base));
        JSONArray list = data.optJSONArray("members");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            Member member = new Member();
            member.email = m.getString("email").toLowerCase(Locale.ROOT);
            member.password = m.getString("password");
            member.firstName = m.optString("first_name");
            member.lastName = m.optString("last_name");
            member.samId = m.optString("sam_id");
            members.put(member.email, member);
        }
    }

    // What the server was told, for callers in the same process (tests) ------------------------

    /** Push tokens stored by action=push, by app token. */
    public synchronized Map<String, String> getPushTokens() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Device d : devices.values()) {
            if (d.pushToken != null) {
                out.put(d.token, d.pushToken);
            }
        }
        return out;
    }

    /** Trackbacks recorded by action=push_read: uuid, url, token, time. */
    public synchronized List<Map<String, String>> getPushReads() {
        return new ArrayList<>(pushReads);
    }

    // Routing ----------------------------------------------------------------------------------

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = readForm(ex);
        switch (path) {
            case "/app.json.php":
                appJson(ex, form);
                return;
            case "/":
            case "/index.php":
                home(ex);
                return;
            case "/cal.php":
                calendar(ex);
                return;
            case "/members/my-account.php":
                myAccount(ex, form);
                return;
            case "/logout.php":
                logout(ex);
                return;
            case "/getapp":
            case "/getapp/":
                getApp(ex);
                return;
            case "/donate.php":
                donate(ex, form);
                return;
            case "/payment.php":
                payment(ex, form);
                return;
            case "/app-link.php":
                appLink(ex, form);
                return;
            default:
                if (path.startsWith("/page/")) {
                    page(ex, path.substring("/page/".length()));
                    return;
                }
                sendHtml(ex, 404, "Page not found", "<p>There is no page at " + esc(path) + ".</p>" + homeLink());
        }
    }

    // app.json.php -----------------------------------------------------------------------------

    private void appJson(HttpExchange ex, Map<String, String> form) throws IOException {
        Device device = devices.get(form.get("_token"));
        if (device == null) {
            device = new Device(randomHex(20));
            devices.put(device.token, device);
        }
        device.sessionId = sessionId(ex, form);
        Member member = memberOf(device.sessionId);
        if (member == null) {
            device.sessionId = null;
        }

        String action = form.get("action");
        JSONObject out = new JSONObject();
        try {
            if (isBlank(action)) {
                out.put("token", device.token);
                out.put("is_logged_in", member != null);
                if (member != null) {
                    out.put("first_name", member.firstName);
                    out.put("last_name", member.lastName);
                    out.put("sam_id", member.samId);
                }
                out.put("donate_url", data.optString("donate_url"));
                out.put("ext_url", base + "app-link.php?token=" + device.token + "&url=URLREPLACE");
                out.put("nav", data.getJSONObject("nav"));
                out.put("site", data.getJSONObject("site"));
            } else if (action.equals("push")) {
                device.pushToken = form.get("pushToken");
                out.put("status", "ok");
            } else if (action.equals("push_read")) {
                Map<String, String> read = new LinkedHashMap<>();
                read.put("uuid", form.get("uuid"));
                read.put("url", form.get("url"));
                read.put("token", device.token);
                read.put("time", now());
                pushReads.add(read);
                out.put("status", "ok");
            } else {
                out.put("status", "error");
                out.put("error", "Unknown action: " + action);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        sendJson(ex, 200, out);
    }

    /** The web session: from the Cookie header, or from the form fields the app copies cookies into. */
    private static String sessionId(HttpExchange ex, Map<String, String> form) {
        String id = cookies(ex).get(SESSION_COOKIE);
        if (id == null) {
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (e.getKey().trim().equals(SESSION_COOKIE)) { // the app also sends each cookie as a form field
                    id = e.getValue().trim();
                }
            }
        }
        return id;
    }

    private Member memberOf(String sessionId) {
        String email = sessionId == null ? null : webSessions.get(sessionId);
        return email == null ? null : members.get(email);
    }

    // Pages ------------------------------------------------------------------------------------

    private JSONObject info() {
        return data.optJSONObject("site");
    }

    private String homeLink() {
        return "<p><a href=\"" + base + "\">" + esc(info().optString("name")) + "</a></p>";
    }

    private void home(HttpExchange ex) throws IOException {
        JSONObject s = info();
        StringBuilder b = new StringBuilder();
        b.append("<p>").append(esc(s.optString("address1"))).append(", ").append(esc(s.optString("city")))
                .append(", ").append(esc(s.optString("state"))).append(' ').append(esc(s.optString("zip"))).append("</p>");
        b.append("<p><a href=\"tel:").append(esc(s.optString("phone"))).append("\">").append(esc(s.optString("phone")))
                .append("</a> &middot; <a href=\"mailto:").append(esc(s.optString("email"))).append("\">")
                .append(esc(s.optString("email"))).append("</a></p><ul>");
        JSONObject nav = data.optJSONObject("nav");
        for (java.util.Iterator<String> it = nav.keys(); it.hasNext(); ) {
            JSONArray items = nav.optJSONArray(it.next());
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                b.append("<li><a href=\"").append(esc(item.optString("url"))).append("\">")
                        .append(esc(item.optString("title"))).append("</a></li>");
            }
        }
        b.append("</ul>");
        sendHtml(ex, 200, s.optString("name"), b.toString());
    }

    private void page(HttpExchange ex, String id) throws IOException {
        JSONObject page = data.optJSONObject("pages") == null ? null : data.optJSONObject("pages").optJSONObject(id);
        if (page == null) {
            sendHtml(ex, 404, "Page not found", "<p>There is no page called " + esc(id) + ".</p>" + homeLink());
            return;
        }
        sendHtml(ex, 200, page.optString("title"), page.optString("body") + homeLink());
    }

    /** The week's services from site.json's schedule. */
    private void calendar(HttpExchange ex) throws IOException {
        JSONArray schedule = data.optJSONArray("schedule");
        StringBuilder b = new StringBuilder("<ul>");
        for (int i = 0; schedule != null && i < schedule.length(); i++) {
            JSONObject item = schedule.optJSONObject(i);
            b.append("<li>").append(esc(item.optString("day"))).append(' ').append(esc(item.optString("time")))
                    .append(" &ndash; ").append(esc(item.optString("title"))).append("</li>");
        }
        sendHtml(ex, 200, "Calendar", b.append("</ul>").toString());
    }

    /** GET: the member's account, or the sign-in form. POST email and password: signs in (sets the cookie). */
    private void myAccount(HttpExchange ex, Map<String, String> form) throws IOException {
        Member member = memberOf(sessionId(ex, form));
        String error = null;
        if (member == null && ex.getRequestMethod().equals("POST")) {
            Member m = members.get(form.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT));
            if (m != null && m.password.equals(form.get("password"))) {
                String sid = randomHex(16);
                webSessions.put(sid, m.email);
                ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sid + "; Path=/; HttpOnly");
                member = m;
            } else {
                error = "The email or password is not correct.";
            }
        }
        if (member == null) {
            sendHtml(ex, error == null ? 200 : 401, "Member Login",
                    (error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>")
                            + "<form method=\"post\" action=\"" + base + "members/my-account.php\">"
                            + "<p><label>Email <input type=\"email\" name=\"email\"></label></p>"
                            + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                            + "<p><button type=\"submit\">Sign in</button></p></form>");
            return;
        }
        StringBuilder b = new StringBuilder();
        b.append("<p>Welcome, ").append(esc(member.firstName)).append(' ').append(esc(member.lastName)).append(".</p>");
        b.append("<p>Member number ").append(esc(member.samId)).append(" &middot; ").append(esc(member.email)).append("</p>");
        b.append("<p><a href=\"").append(base).append("logout.php\">Sign out</a></p>");
        sendHtml(ex, 200, "My Account", b.toString());
    }

    private void logout(HttpExchange ex) throws IOException {
        String sid = cookies(ex).get(SESSION_COOKIE);
        if (sid != null) {
            webSessions.remove(sid);
        }
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=deleted; Path=/; Max-Age=0");
        sendHtml(ex, 200, "Signed Out", "<p>You have been signed out.</p>" + homeLink());
    }

    private void getApp(HttpExchange ex) throws IOException {
        String name = info().optString("name");
        sendHtml(ex, 200, "Get the " + name + " app",
                "<p>Zmanim, our calendar, donations and news from " + esc(name) + " on your phone.</p>"
                        + "<p><a href=\"" + esc(data.optString("play_store_url")) + "\">Get it on Google Play</a></p>"
                        + homeLink());
    }

    /** The donate_url: the amount the app filled in for AMTTOPAY, and the way on to payment.php. */
    private void donate(HttpExchange ex, Map<String, String> form) throws IOException {
        sendHtml(ex, 200, "Donate to " + info().optString("name"),
                "<p>" + esc(info().optString("donate_page_text")) + "</p>"
                        + "<form method=\"get\" action=\"" + base + "payment.php\">"
                        + "<p><label>Amount " + esc(info().optString("currency_symbol")) + " <input name=\"amount\" value=\""
                        + esc(form.get("amount")) + "\"></label></p>"
                        + "<p><button type=\"submit\">Continue</button></p></form>");
    }

    /** Where ext_url leads a gift: the amount, and who gives it when the app's login came along. */
    private void payment(HttpExchange ex, Map<String, String> form) throws IOException {
        Member member = memberOf(sessionId(ex, form));
        sendHtml(ex, 200, "Payment", "<p>A gift of " + esc(info().optString("currency_symbol")) + esc(form.get("amount"))
                + (member == null ? "" : " from " + esc(member.firstName + " " + member.lastName)) + ".</p>" + homeLink());
    }

    /**
     * ext_url: carries the app's web login (the session its token was last seen with) to a
     * browser, then goes on to url. The app turns every "?" after the first into "&", so fields
     * other than token and url belong to url's own query and are put back on it.
     */
    private void appLink(HttpExchange ex, Map<String, String> form) throws IOException {
        String url = form.get("url");
        if (isBlank(url)) {
            sendHtml(ex, 400, "Link", "<p>No url was given.</p>");
            return;
        }
        StringBuilder target = new StringBuilder(url);
        boolean hasQuery = url.contains("?");
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getKey().equals("token") || e.getKey().equals("url")) {
                continue;
            }
            target.append(hasQuery ? '&' : '?').append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            hasQuery = true;
        }
        Device device = devices.get(form.get("token"));
        if (device != null && memberOf(device.sessionId) != null) {
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + device.sessionId + "; Path=/; HttpOnly");
        }
        StandInServer.redirect(ex, target.toString());
    }
}
