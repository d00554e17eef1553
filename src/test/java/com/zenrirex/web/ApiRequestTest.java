package com.zenrirex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private HttpServer server;
    private String url;

    static class JsonHandler extends ApiRequest.ResponseHandler {
        JSONObject json;

        @Override
        public void parse(String raw) {
            try {
                json = new JSONObject(raw);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    static class JsonRequest extends ApiRequest {
        JsonRequest(Context context, String url, RequestForm form) {
            super(context, new HttpClientBuilder("test").build(context), url, form);
        }

        @Override
        protected ResponseHandler createResponse() {
            return new JsonHandler();
        }
    }

    @Before
    public void startServer() throws Exception {
        // answers each form field back as a JSON member, with the method and the User-Agent
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            JSONObject answer = new JSONObject();
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    answer.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
                answer.put("method", exchange.getRequestMethod());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postsAFormAndParsesTheAnswer() throws Exception {
        RequestForm form = new RequestForm();
        form.putString("name", "Shul & Co");
        form.putInt("count", 3);
        form.putField("password", "secret", true);
        assertEquals(-1, form.toString().indexOf("secret"));

        JsonHandler response = new JsonRequest(RuntimeEnvironment.getApplication(), url, form).executeSync();

        assertNull(response.getErrorMessage(RuntimeEnvironment.getApplication()));
        assertEquals("POST", response.json.getString("method"));
        assertEquals("Shul & Co", response.json.getString("name"));
        assertEquals("3", response.json.getString("count"));
        assertEquals("secret", response.json.getString("password"));
    }

    @Test
    public void reportsAMissingNetworkWithoutSending() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);

        JsonHandler response = new JsonRequest(context, url, new RequestForm()).executeSync();

        assertNull(response.json);
        assertEquals("No Internet Connection Found", response.getErrorMessage(context));
    }
}
