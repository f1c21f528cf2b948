/*
 * Before each test a loopback HTTP server is started and both host-URL system properties point at
 * it. Its handler logs each request's path and Authorization header in seen and answers
 * /getAccessToken with a token or a TA106 refusal. Any other path gets a success body. The tests
 * drive ThreatManagementAPI and ConnectionUtils against it and read seen to check which token a
 * later request carried.
 */
package com.zoho.log360.agent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.calvodex.ela.server.threat.ThreatManagementAPI;
import com.sun.net.httpserver.HttpServer;
import com.zoho.log360.agent.exception.AgentException;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The access key is exchanged at the service for an OAuth token, which authorises the request;
 * refusals of the key come back as the service's TA codes.
 */
public class ConnectionUtilsTest {

    private HttpServer server;
    /**
     * The handler fills this on the server's thread while the test thread reads it, hence
     * synchronized. Each entry is the path, a space and the header value, or the text null when no
     * Authorization header came.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startService() throws Exception {
        // Port 0 lets the system pick a free port, and the URL built below carries whichever port
        // was bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String path = exchange.getRequestURI().getPath();
            seen.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            String body;
            if (path.equals("/getAccessToken")) {
                // With refToken=1000.good the body holds the token tok1; with refToken=1000.bad it
                // holds TA106.
                body = query.contains("refToken=1000.good") ? "{\"oAuthAccessToken\":\"tok1\"}" : "{\"STATUS_CODE\":\"TA106\"}";
            } else {
                body = "{\"STATUS_CODE\":\"0\",\"STATUS_MSG\":\"SUCCESS\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Only a refused exchange gets status 400, so the client sees an error status as well
            // as the TA106 code; every other answer is 200 with the exact byte length.
            exchange.sendResponseHeaders(path.equals("/getAccessToken") && body.contains("TA106") ? 400 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        System.setProperty("log360.threat.host.url", url);
        System.setProperty("log360.agent.host.url", url);
    }

    @After
    public void stopService() {
        server.stop(0);
        System.clearProperty("log360.threat.host.url");
        System.clearProperty("log360.agent.host.url");
    }

    @Test
    public void threatConnectionTestSendsTheExchangedToken() throws Exception {
        // Forces the call to exchange the key for a token; the assertion below expects a
        // successful exchange to clear the flag again.
        ConnectionUtils.updateAccessKey = true;
        JSONObject result = ThreatManagementAPI.testL3CAnalyticsConnection("1000.good", "lic-1");
        assertEquals("0", result.getString("STATUS_CODE"));
        // Entry 0 is the token exchange; entry 1 is the analytics request, which must carry tok1
        // in its Authorization header.
        assertEquals("/v2/getThreatAnalyticsDynamicData Zoho-oauthtoken tok1", seen.get(1));
        assertFalse(ConnectionUtils.updateAccessKey);

        // A refused key is expected to give null from this call, whereas testAccessKey below
        // throws instead.
        assertNull(ThreatManagementAPI.testL3CAnalyticsConnection("1000.bad", "lic-1"));
    }

    @Test
    public void refusedOrUnroutableKeysFail() throws Exception {
        ConnectionUtils.testAccessKey("1000.good");
        try {
            ConnectionUtils.testAccessKey("1000.bad");
            fail("refused key accepted");
        } catch (AgentException e) {
            assertEquals(AgentException.ErrorCode.TA106, e.getErrorCode());
        }
        try {
            // A key with the au. prefix is expected to fail with HOST_NOT_CONFIGURED, not with the
            // service's TA106.
            ConnectionUtils.testAccessKey("au.1000.good");
            fail("key of an unconfigured data centre accepted");
        } catch (AgentException e) {
            assertEquals(AgentException.ErrorCode.HOST_NOT_CONFIGURED, e.getErrorCode());
        }
    }
}
