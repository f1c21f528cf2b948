/*
 * Drives RestAPIHandler against real mapping rows: the class setup inserts two DspRestApiMapping
 * rows that point at EchoHandler.echo, a role row for one of them and, only if absent, a LOCALE_ID
 * system parameter, and the class teardown deletes what was added. Each test builds proxy request
 * and response objects, calls execute or executeAgentRequest, and checks the returned status
 * together with what the handler wrote into the captured body. The session role travels in the
 * FAP_SESSION_ROLE_ID attribute, and session invalidation is recorded in a list the test passes
 * in.
 */
package com.calvodex.fap.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.dsp.casb.op.zcp.impl.op.OnPremiseAdaptersTest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * REST requests through the dispatcher, mapped by DspRestApiMapping rows to a handler that
 * answers through JsonResponse. Runs against the PostgreSQL database of
 * ${server.home}/conf/database_params.conf.
 */
public class RestAPIHandlerTest {

    /**
     * Fixed ids for the inserted rows; removeMappings deletes by these ids, so they must not be
     * used by any other row of these tables.
     */
    private static final long API_ID = 987001L;
    private static final long AGENT_API_ID = 987002L;
    /**
     * Set only when addMappings inserted LOCALE_ID itself, so removeMappings deletes the parameter
     * in that case only and leaves an existing value in place.
     */
    private static boolean addedLocale;

    /** The handler the test rows map to: answers the request's DATA_OBJECT back with a flag. */
    public static class EchoHandler {
        private static final EchoHandler INSTANCE = new EchoHandler();

        public static EchoHandler getInstance() {
            return INSTANCE;
        }

        /**
         * DATA_OBJECT must be JSON object text, since a null or malformed value makes the
         * JSONObject constructor throw; for {"name":"share1"} the answer is
         * {"name":"share1","handled":true}.
         */
        public void echo(HttpServletRequest request, HttpServletResponse response) {
            JSONObject data = new JSONObject(request.getParameter("DATA_OBJECT"));
            data.put("handled", true);
            JsonResponse.getInstance().sendResponse(response, data.toString());
        }
    }

    @BeforeClass
    public static void addMappings() throws Exception {
        // Falls back to a relative home directory only when no server.home is given, before any
        // adapter is loaded.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        // the persistence behind the handler is chosen by ImplSwitcher, which ends the JVM when an adapter is missing
        OnPremiseAdaptersTest.loadAdapters();
        RelationalAPI api = RelationalAPI.getInstance();
        // Clears rows left by an interrupted earlier run so the inserts below do not hit duplicate
        // ids; addedLocale is still false here, so no LOCALE_ID is deleted.
        removeMappings();
        String insert = "INSERT INTO DspRestApiMapping (UNIQUE_ID, URL_PATH, CLASS_NAME, METHOD_NAME, IS_BLOCKED, TAB_NAME, ME_TRACKER_FEATURE_ID) VALUES (?, ?, ?, ?, ?, ?, ?)";
        api.executeUpdate(insert, Arrays.<Object>asList(API_ID, "/test/echo", EchoHandler.class.getName(), "echo", false, "settings", 0L));
        api.executeUpdate(insert, Arrays.<Object>asList(AGENT_API_ID, "/test/agentEcho", EchoHandler.class.getName(), "echo", false, "agentData", 0L));
        // Only role 3 gets a role row, and only for API_ID; the agent mapping gets none.
        api.executeUpdate("INSERT INTO DspRestApiRoleMapping (API_ID, ROLE_ID) VALUES (?, ?)", Arrays.<Object>asList(API_ID, 3L));
        // The no-op UPDATE works as an existence check: it reports 0 affected rows only when
        // LOCALE_ID is missing, and only then is the value 1 inserted.
        if (api.executeUpdate("UPDATE DspSystemParams SET PARAM_VALUE = PARAM_VALUE WHERE PARAM_NAME = ?", Arrays.<Object>asList("LOCALE_ID")) == 0) {
            api.executeUpdate("INSERT INTO DspSystemParams (PARAM_NAME, PARAM_VALUE) VALUES (?, ?)", Arrays.<Object>asList("LOCALE_ID", "1"));
            addedLocale = true;
        }
    }

    @AfterClass
    public static void removeMappings() throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        // Role rows go first, the reverse of the insertion order.
        api.executeUpdate("DELETE FROM DspRestApiRoleMapping WHERE API_ID IN (?, ?)", Arrays.<Object>asList(API_ID, AGENT_API_ID));
        api.executeUpdate("DELETE FROM DspRestApiMapping WHERE UNIQUE_ID IN (?, ?)", Arrays.<Object>asList(API_ID, AGENT_API_ID));
        if (addedLocale) {
            api.executeUpdate("DELETE FROM DspSystemParams WHERE PARAM_NAME = ?", Arrays.<Object>asList("LOCALE_ID"));
        }
    }

    /** A request for the URI with DATA_OBJECT, in a session of the role; records invalidation. */
    private static HttpServletRequest request(final String uri, final String data, final Long roleId, final List<String> events) {
        // Holds only the role id; a null roleId is stored and read back as null.
        final Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("FAP_SESSION_ROLE_ID", roleId);
        // The session proxy answers getAttribute from the map, appends "invalidated" on invalidate
        // and returns null for every other call.
        final HttpSession session = (HttpSession) Proxy.newProxyInstance(RestAPIHandlerTest.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getAttribute")) {
                        return attributes.get(args[0]);
                    }
                    if (method.getName().equals("invalidate")) {
                        events.add("invalidated");
                    }
                    return null;
                });
        // Every getSession overload returns the same session; getParameter answers only
        // DATA_OBJECT, and headers, attributes and other methods all come back null.
        return (HttpServletRequest) Proxy.newProxyInstance(RestAPIHandlerTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRequestURI":
                            return uri;
                        case "getParameter":
                            return "DATA_OBJECT".equals(args[0]) ? data : null;
                        case "getSession":
                            return session;
                        default:
                            return null;
                    }
                });
    }

    /** A response whose body and content type land in the map. */
    private static HttpServletResponse response(final Map<String, Object> written) {
        // Stored in the map before any write, and each getWriter call wraps this same
        // StringWriter; a PrintWriter built on a Writer passes writes straight through, so the
        // body is readable without a flush.
        final StringWriter body = new StringWriter();
        written.put("body", body);
        return (HttpServletResponse) Proxy.newProxyInstance(RestAPIHandlerTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getWriter")) {
                        return new PrintWriter(body);
                    }
                    // Only the content type is captured; the status the tests check is the value
                    // execute returns.
                    if (method.getName().equals("setContentType")) {
                        written.put("contentType", args[0]);
                    }
                    return null;
                });
    }

    @Test
    public void mappedRequestReachesItsHandlerAndAnswersJson() {
        Map<String, Object> written = new HashMap<String, Object>();
        // The /api/json prefix plus /test/echo resolves to the API_ID mapping; the session role is
        // 1.
        int status = RestAPIHandler.getInstance().execute(request("/api/json/test/echo", "{\"name\":\"share1\"}", 1L, new ArrayList<String>()), response(written));
        assertEquals(HttpServletResponse.SC_OK, status);
        assertEquals("application/json", written.get("contentType"));
        JSONObject answer = new JSONObject(written.get("body").toString());
        assertEquals("share1", answer.getString("name"));
        assertTrue(answer.getBoolean("handled"));
    }

    @Test
    public void unmappedPathIsNotFound() {
        Map<String, Object> written = new HashMap<String, Object>();
        int status = RestAPIHandler.getInstance().execute(request("/api/json/test/none", "{}", 1L, new ArrayList<String>()), response(written));
        assertEquals(HttpServletResponse.SC_NOT_FOUND, status);
        // A path with no mapping writes nothing at all, so the body stays empty.
        assertEquals("", written.get("body").toString());
    }

    @Test
    public void roleWithoutTheApiIsRefused() {
        Map<String, Object> written = new HashMap<String, Object>();
        // Role 3 holds the role row for API_ID and passes.
        int status = RestAPIHandler.getInstance().execute(request("/api/json/test/echo", "{}", 3L, new ArrayList<String>()), response(written));
        assertEquals(HttpServletResponse.SC_OK, status);

        written.clear();
        // Role 4 has no role row, so the answer is 401 with isUserInvalid set in the JSON body.
        status = RestAPIHandler.getInstance().execute(request("/api/json/test/echo", "{}", 4L, new ArrayList<String>()), response(written));
        assertEquals(HttpServletResponse.SC_UNAUTHORIZED, status);
        assertTrue(new JSONObject(written.get("body").toString()).getBoolean("isUserInvalid"));
    }

    @Test
    public void agentRequestIsDispatchedAndItsSessionDiscarded() {
        Map<String, Object> written = new HashMap<String, Object>();
        List<String> events = new ArrayList<String>();
        // The agent entry point runs with no role and must invalidate the session exactly once
        // after echoing AgentId 7.
        int status = RestAPIHandler.getInstance().executeAgentRequest(request("/dsp/api/agent/test/agentEcho", "{\"AgentId\":7}", null, events), response(written));
        assertEquals(HttpServletResponse.SC_OK, status);
        assertEquals(7, new JSONObject(written.get("body").toString()).getInt("AgentId"));
        assertEquals(Arrays.asList("invalidated"), events);

        written.clear();
        // The agent mapping is not reachable through execute under the /api/json prefix.
        status = RestAPIHandler.getInstance().execute(request("/api/json/test/agentEcho", "{}", 1L, new ArrayList<String>()), response(written));
        assertEquals(HttpServletResponse.SC_NOT_FOUND, status);
    }
}
