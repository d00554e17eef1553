/*
 * Stand-in for the outside servers the app talks to, as one small HTTP server on 127.0.0.1:
 * the synagogue site (app.json.php and the pages the app opens, SiteService), the siddur web
 * service (SiddurApi's calls, SiddurService) and the GeoNames search (GeoNameSearch,
 * GeoNamesService). State lives in memory while the server runs. This file starts and stops the
 * server, routes paths to the three parts and holds the helpers they share (form and query
 * parsing, JSON and HTML answers, random tokens, data files).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Paths: the site at the root ({@link #getSiteUrl()}: app.json.php, cal.php, members/my-account.php,
 * logout.php, getapp, page/..., donate.php, payment.php, app-link.php), the siddur web service
 * under {@link #getSiddurUrl()} ("siddur/" + call) and the GeoNames search at "search"
 * ({@link #getGeoNamesUrl()} is the host part that replaces http://api.geonames.org/).
 */
public final class StandInServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;
    private final SiteService site;
    private final SiddurService siddur;
    private final GeoNamesService geoNames;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            site = new SiteService(baseUrl, loadData("site.json"));
            geoNames = new GeoNamesService(loadData("places.json"));
        } catch (IOException | JSONException | RuntimeException e) {
            http.stop(0);
            throw e instanceof IOException ? (IOException) e : new IOException("Bad stand-in data: " + e, e);
        }
        siddur = new SiddurService();
        http.createContext("/", guarded(site));
        http.createContext("/siddur/", guarded(siddur));
        http.createContext("/search", guarded(geoNames));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
    }

    /** Starts the server on 127.0.0.1 at the given port; 0 picks any free port. */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    /** "http://127.0.0.1:PORT/", with the trailing slash. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The synagogue site's URL: config.json's SC_URL (SiteApi appends "app.json.php"). */
    public String getSiteUrl() {
        return baseUrl;
    }

    /** The siddur web service's base URL as SiddurApi.setBaseUrl takes it (the call is appended). */
    public String getSiddurUrl() {
        return baseUrl + "siddur/";
    }

    /** The host part of the GeoNames search URL; the search itself is at getGeoNamesUrl() + "search". */
    public String getGeoNamesUrl() {
        return baseUrl;
    }

    public SiteService getSite() {
        return site;
    }

    public SiddurService getSiddur() {
        return siddur;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // Shared helpers ---------------------------------------------------------------------------

    /** Answers 500 with the message when a handler throws, so a client never hangs. */
    private static HttpHandler guarded(HttpHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    send(exchange, 500, "text/plain; charset=utf-8", "Server error: " + e);
                } catch (IOException ignored) {
                    // the answer may already have started
                }
            } finally {
                exchange.close();
            }
        };
    }

    /** The query parameters and, for a url-encoded body, the form fields; a later value wins. */
    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        parseUrlEncoded(exchange.getRequestURI().getRawQuery(), form);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (body.length > 0 && (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded"))) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
        }
        return form;
    }

    static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Fields sent as {@code prefix[field]}, by field. */
    static Map<String, String> group(Map<String, String> form, String prefix) {
        Map<String, String> out = new LinkedHashMap<>();
        Pattern p = Pattern.compile(Pattern.quote(prefix) + "\\[([^\\]]+)\\]");
        for (Map.Entry<String, String> e : form.entrySet()) {
            Matcher m = p.matcher(e.getKey());
            if (m.matches()) {
                out.put(m.group(1), e.getValue());
            }
        }
        return out;
    }

    /** Fields sent as {@code prefix[i][field]}, by index and field. */
    static Map<Integer, Map<String, String>> indexed(Map<String, String> form, String prefix) {
        Map<Integer, Map<String, String>> out = new TreeMap<>();
        Pattern p = Pattern.compile(Pattern.quote(prefix) + "\\[(\\d+)\\]\\[([^\\]]+)\\]");
        for (Map.Entry<String, String> e : form.entrySet()) {
            Matcher m = p.matcher(e.getKey());
            if (m.matches()) {
                out.computeIfAbsent(Integer.valueOf(m.group(1)), k -> new LinkedHashMap<>()).put(m.group(2), e.getValue());
            }
        }
        return out;
    }

    /** Cookies from the Cookie header. */
    static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String c : header.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) {
                    out.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
        }
        return out;
    }

    static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString());
    }

    static void sendHtml(HttpExchange exchange, int status, String title, String body) throws IOException {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head>\n<body>\n<h1>" + esc(title) + "</h1>\n"
                + body + "\n</body></html>\n";
        send(exchange, status, "text/html; charset=utf-8", html);
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A random hex string of the given number of bytes. */
    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** The current time in UTC as "yyyy-MM-dd HH:mm:ss", the form the siddur service's dates take. */
    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** A data file that ships beside this class, in stubs/stubs/server under the working directory. */
    static String loadData(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs", "stubs", "server", name)), StandardCharsets.UTF_8);
    }
}
