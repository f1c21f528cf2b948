/*
 * Starts an echo server on a free local port before each test and stops it afterwards. Each
 * request is answered with a JSON object holding its method, raw query, body and Authorization
 * header. RestAPI then posts form details, or sends a GET with headers and query parameters, and
 * the tests check what arrived.
 */
package com.calvodex.ads.fw.api;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Calls to a URL as the cloud directory handlers make them, against a server on this machine. */
public class RestAPITest {

    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // String.valueOf turns a missing query or header into "null", so the JSON always has all
        // four keys.
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[1024];
                // Reads until read returns -1, which ends the loop, collecting the whole body.
                for (int read; (read = in.read(buffer)) > 0;) {
                    body.write(buffer, 0, read);
                }
            }
            JSONObject answer = new JSONObject().put("method", exchange.getRequestMethod()).put("query", String.valueOf(exchange.getRequestURI().getRawQuery()))
                    .put("body", new String(body.toByteArray(), StandardCharsets.UTF_8)).put("auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            // The length is given in advance, so the reply is sent with a fixed length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/echo";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postsTheDetailsAsAnEncodedForm() throws Exception {
        Properties details = new Properties();
        details.put("url", url);
        details.put("method", "post");
        // "a&b=c" checks the encoding: & becomes %26 and = becomes %3D.
        details.put("password", "a&b=c");
        details.put("IS_EXTERNAL_API", true);
        RestAPI api = new RestAPI();
        api.execute(new StringBuilder(url), details);
        JSONObject answer = api.getResponseJSON();
        assertEquals("POST", answer.getString("method"));
        // Only password reaches the body. The url, method and IS_EXTERNAL_API entries are not sent
        // as form fields.
        assertEquals("password=a%26b%3Dc", answer.getString("body"));
    }

    @Test
    public void getSendsTheHeadersAndTheAlreadyEncodedParametersAsTheQuery() throws Exception {
        Properties header = new Properties();
        header.put("Authorization", "OAuth token");
        Properties details = new Properties();
        details.put("method", "get");
        // The nested header Properties is sent as request headers.
        details.put("header", header);
        // The value is already encoded, and with the third argument true the '+' stays as it is in
        // the query.
        details.put("q", "SELECT+Name");
        RestAPI api = new RestAPI();
        api.execute(new StringBuilder(url), details, true);
        JSONObject answer = api.getResponseJSON();
        assertEquals("GET", answer.getString("method"));
        assertEquals("q=SELECT+Name", answer.getString("query"));
        // The echo shows the Authorization header arrived unchanged.
        assertEquals("OAuth token", answer.getString("auth"));
    }
}
