/*
 * Tests ApiRequest against an in-process JDK HttpServer on a free loopback port. JsonRequest plugs
 * in JsonHandler, which parses the response body into a JSONObject. The server records each
 * request's method in lastMethod and answers 200 with "{}". One test removes the active network
 * and expects an error message with nothing parsed; the other sends requests without a form and
 * checks the HTTP method used.
 */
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
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private HttpServer server;
    private String url;
    /**
     * Set on the server's thread for each request and read by the test after executeSync returns.
     */
    private String lastMethod;

    static class JsonHandler extends ApiRequest.ResponseHandler {
        JSONObject json;

        @Override
        public void parse(String raw) {
            try {
                json = new JSONObject(raw);
            } catch (Exception e) {
                // Parse failures are rethrown as an unchecked exception carrying the original
                // cause.
                throw new IllegalArgumentException(e);
            }
        }
    }

    static class JsonRequest extends ApiRequest {
        JsonRequest(Context context, String url, RequestForm form) {
            // Without an explicit method; the test shows such requests go out as POST.
            super(context, new HttpClientBuilder("test").build(context), url, form);
        }

        JsonRequest(Context context, String url, RequestForm form, Method method) {
            super(context, new HttpClientBuilder("test").build(context), url, form, method);
        }

        @Override
        protected ResponseHandler createResponse() {
            return new JsonHandler();
        }
    }

    @Before
    public void startServer() throws Exception {
        // answers every request with an empty JSON object
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastMethod = exchange.getRequestMethod();
            byte[] bytes = "{}".getBytes(StandardCharsets.UTF_8);
            // Content length is the body's byte count, 2 for "{}".
            exchange.sendResponseHeaders(200, bytes.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Built from the port actually bound, which is only known after create.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void reportsAMissingNetworkWithoutSending() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the test makes the device look offline.
        shadowOf(manager).setActiveNetworkInfo(null);

        JsonHandler response = new JsonRequest(context, url, new RequestForm()).executeSync();

        // Still null, because no response was received and parse never ran.
        assertNull(response.json);
        assertEquals("No Internet Connection Found", response.getErrorMessage(context));
    }

    @Test
    public void aRequestWithoutAFormIsSentWithItsMethod() {
        Context context = RuntimeEnvironment.getApplication();

        new JsonRequest(context, url, null).executeSync();
        // The default method, used even with a null form.
        assertEquals("POST", lastMethod);
        new JsonRequest(context, url, null, ApiRequest.Method.PUT).executeSync();
        assertEquals("PUT", lastMethod);
        new JsonRequest(context, url, null, ApiRequest.Method.DELETE).executeSync();
        assertEquals("DELETE", lastMethod);
    }
}
