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
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SiteService implements HttpHandler {

    /** The web login's cookie; the app sends it back in the Cookie header and as a form field. */
    static final String SESSION_COOKIE = "SCSESSID";

    private static final class Member {
        String email, salt, hash, firstName, lastName, samId;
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
    private final List<Map<String, String>> donations = new ArrayList<>();

    SiteService(String base, String siteJson) throws JSONException {
        this.base = base;
        this.data = new JSONObject(siteJson.replace("{base}", base));
        JSONArray list = data.optJSONArray("members");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            Member member = new Member();
            member.email = m.getString("email").toLowerCase(Locale.ROOT);
            member.salt = randomHex(16);
            member.hash = StandInServer.hashPassword(member.salt, m.getString("password"));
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
                calendar(ex, form);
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
                String pushToken = form.get("pushToken");
                if (isBlank(pushToken)) {
                    out.put("status", "error");
                    out.put("error", "No push token was sent");
                } else {
                    device.pushToken = pushToken;
                    out.put("status", "ok");
                    out.put("token", device.token);
                }
            } else if (action.equals("push_read")) {
                String uuid = form.get("uuid");
                if (isBlank(uuid)) {
                    out.put("status", "error");
                    out.put("error", "No uuid was sent");
                } else {
                    Map<String, String> read = new LinkedHashMap<>();
                    read.put("uuid", uuid);
                    read.put("url", form.get("url"));
                    read.put("token", device.token);
                    read.put("time", now());
                    pushReads.add(read);
                    out.put("status", "ok");
                }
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
                if (e.getKey().trim().equals(SESSION_COOKIE)) { // the app splits cookies on ";" without trimming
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

    /** The services of the coming days (view=week: 7, view=month: 31, view=day: 1), in the site's time zone. */
    private void calendar(HttpExchange ex, Map<String, String> form) throws IOException {
        String view = form.getOrDefault("view", "week");
        int days = view.equals("month") ? 31 : view.equals("day") ? 1 : 7;
        LocalDate start = LocalDate.now(ZoneId.of(info().optString("timezone", "UTC")));
        if (form.get("date") != null) {
            try {
                start = LocalDate.parse(form.get("date"));
            } catch (Exception e) {
                sendHtml(ex, 400, "Calendar", "<p>The date must look like 2024-05-31.</p>");
                return;
            }
        }
        JSONArray schedule = data.optJSONArray("schedule");
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US);
        StringBuilder b = new StringBuilder();
        b.append("<p><a href=\"cal.php?view=week\">Week</a> &middot; <a href=\"cal.php?view=month\">Month</a></p>");
        for (int d = 0; d < days; d++) {
            LocalDate date = start.plusDays(d);
            b.append("<h3>").append(esc(date.format(fmt))).append("</h3><ul>");
            for (int i = 0; schedule != null && i < schedule.length(); i++) {
                JSONObject item = schedule.optJSONObject(i);
                if (DayOfWeek.valueOf(item.optString("day")) == date.getDayOfWeek()) {
                    b.append("<li>").append(esc(item.optString("time"))).append(" &ndash; ")
                            .append(esc(item.optString("title"))).append("</li>");
                }
            }
            b.append("</ul>");
        }
        String title = "Calendar: " + (days == 1 ? "" : (days == 7 ? "week of " : "month from "))
                + start.getMonth().getDisplayName(TextStyle.FULL, Locale.US) + " " + start.getDayOfMonth();
        sendHtml(ex, 200, title, b.toString());
    }

    /** GET: the member's account, or the sign-in form. POST email and password: signs in (sets the cookie). */
    private void myAccount(HttpExchange ex, Map<String, String> form) throws IOException {
        Member member = memberOf(sessionId(ex, form));
        String error = null;
        if (member == null && ex.getRequestMethod().equals("POST")) {
            Member m = members.get(form.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT));
            if (m != null && StandInServer.checkPassword(m.salt, m.hash, form.get("password"))) {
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
        b.append("<h3>Your donations</h3><ul>");
        for (Map<String, String> d : donations) {
            if (member.email.equalsIgnoreCase(d.get("email"))) {
                b.append("<li>").append(esc(info().optString("currency_symbol"))).append(esc(d.get("amount")))
                        .append(" on ").append(esc(d.get("time"))).append("</li>");
            }
        }
        b.append("</ul><p><a href=\"").append(base).append("logout.php\">Sign out</a></p>");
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
        String amount = form.getOrDefault("amount", "");
        String symbol = info().optString("currency_symbol");
        sendHtml(ex, 200, "Donate to " + info().optString("name"),
                "<p>" + esc(info().optString("donate_page_text")) + "</p>"
                        + (amount.isEmpty() ? "" : "<p><a href=\"" + base + "payment.php?amount="
                        + URLEncoder.encode(amount, StandardCharsets.UTF_8) + "\">Give " + esc(symbol) + esc(amount) + "</a></p>")
                        + "<form method=\"get\" action=\"" + base + "payment.php\">"
                        + "<p><label>Amount " + esc(symbol) + " <input name=\"amount\" value=\"" + esc(amount) + "\"></label></p>"
                        + "<p><button type=\"submit\">Continue</button></p></form>");
    }

    /** GET: the payment form. POST amount, name, email: records the donation. */
    private void payment(HttpExchange ex, Map<String, String> form) throws IOException {
        String symbol = info().optString("currency_symbol");
        String amount = form.getOrDefault("amount", "").trim();
        Member member = memberOf(sessionId(ex, form));
        double value;
        try {
            value = Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            value = -1;
        }
        if (ex.getRequestMethod().equals("POST") && value > 0 && !isBlank(form.get("name"))) {
            Map<String, String> d = new LinkedHashMap<>();
            d.put("amount", amount);
            d.put("name", form.get("name").trim());
            d.put("email", member != null ? member.email : form.getOrDefault("email", "").trim());
            d.put("time", now());
            donations.add(d);
            sendHtml(ex, 200, "Thank You", "<p>Thank you, " + esc(d.get("name")) + ". Your donation of "
                    + esc(symbol) + esc(amount) + " has been received.</p>" + homeLink());
            return;
        }
        String error = ex.getRequestMethod().equals("POST") ? "<p class=\"error\">Please give an amount above zero and your name.</p>" : "";
        sendHtml(ex, error.isEmpty() ? 200 : 400, "Payment", error
                + "<form method=\"post\" action=\"" + base + "payment.php\">"
                + "<p><label>Amount " + esc(symbol) + " <input name=\"amount\" value=\"" + esc(amount) + "\"></label></p>"
                + "<p><label>Name <input name=\"name\" value=\"" + (member == null ? "" : esc(member.firstName + " " + member.lastName)) + "\"></label></p>"
                + "<p><label>Email <input type=\"email\" name=\"email\" value=\"" + (member == null ? "" : esc(member.email)) + "\"></label></p>"
                + "<p><button type=\"submit\">Donate</button></p></form>");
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
