/*
 * Each test picks a free UDP port, drives one servlet action per call through proxy request and
 * response objects, and reads STATUS_CODE from the JSON the action writes. After each action it
 * checks the SysLogListenerPorts row for that port. Class setup adds the native collector type and
 * the default collector only when they are missing, and starts the search test node. Teardown
 * deletes only the rows this class inserted. Each test's port row is deleted after that test.
 */
package com.calvodex.itsf.common.settings.portconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.zoho.za.dae.elastic.TestNode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Listener ports managed through the API class, which reaches the product's SyslogPortHandler
 * through ImplProvider. Runs against the PostgreSQL database of ${server.home}/conf/database_params.conf.
 */
public class SyslogPortManagerServletTest {

    /**
     * Ids of the rows this class inserted. Each stays null when its row already existed, so
     * teardown deletes only what setup added.
     */
    private static Long addedTypeId;
    private static Long addedCollectorId;
    /**
     * The UDP port for the current test, which is also the key the per-test cleanup deletes by.
     */
    private int port;

    /** The server's own native collector, which every listener port is mapped to. */
    @BeforeClass
    public static void addLocalCollector() throws Exception {
        // If server.home is unset, it becomes the relative path "home", where the database
        // parameters are read from.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        RelationalAPI api = RelationalAPI.getInstance();
        // The type is inserted first because the collector row takes its TYPE_ID. Reading the id
        // back right after the insert records it for removal.
        if (LCCommonDataProvider.getNativeCollectorTypeID() == null) {
            api.executeUpdate("INSERT INTO ELALogCollectorType (CATEGORY_IDENTITY) VALUES (?)", Arrays.<Object>asList("LOCALNATIVECOLLECTOR"));
            addedTypeId = LCCommonDataProvider.getNativeCollectorTypeID();
        }
        Long typeId = LCCommonDataProvider.getNativeCollectorTypeID();
        // ISDEFAULT is TRUE so that getDefaultnativeCollectorID finds the new row.
        if (LCCommonDataProvider.getDefaultnativeCollectorID() == null) {
            api.executeUpdate("INSERT INTO ELALogCollectors (TYPE_ID, ISDEFAULT) VALUES (?, TRUE)", Arrays.<Object>asList(typeId));
            addedCollectorId = LCCommonDataProvider.getDefaultnativeCollectorID();
        }
        // adding or removing a port writes an audit record to the search node, which runs under
        // its own server home: the server details are read from this home first
        ServerDetailsBean.getInstance();
        TestNode.start();
    }

    @AfterClass
    public static void removeLocalCollector() throws Exception {
        // Cleanup runs in reverse of setup: the collector that references the type is deleted
        // before the type.
        TestNode.stop();
        if (addedCollectorId != null) {
            RelationalAPI.getInstance().executeUpdate("DELETE FROM ELALogCollectors WHERE COLLECTOR_ID = ?", Arrays.<Object>asList(addedCollectorId));
        }
        if (addedTypeId != null) {
            RelationalAPI.getInstance().executeUpdate("DELETE FROM ELALogCollectorType WHERE TYPE_ID = ?", Arrays.<Object>asList(addedTypeId));
        }
    }

    @Before
    public void pickFreePort() throws Exception {
        // Binding port 0 makes the system choose a free UDP port. The socket is closed at once so
        // the port is free for the servlet to add.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    @After
    public void removePort() throws Exception {
        // This runs even when an assertion fails partway through, so a port row left by a failed
        // test does not reach the next test.
        RelationalAPI.getInstance().executeUpdate("DELETE FROM SysLogListenerPorts WHERE PORT = ?", Arrays.<Object>asList(port));
    }

    /**
     * getParameter("request") answers with the given JSON and every other call answers null. The
     * method name is checked first, so args is only indexed for getParameter, which always has one
     * argument.
     */
    private static HttpServletRequest request(final String json) {
        return (HttpServletRequest) Proxy.newProxyInstance(SyslogPortManagerServletTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) && "request".equals(args[0]) ? json : null);
    }

    /**
     * Every getWriter call returns a new PrintWriter over the same StringWriter. A PrintWriter
     * built on a Writer writes straight through to it, so the text is in body without a flush.
     */
    private static HttpServletResponse response(final StringWriter body) {
        return (HttpServletResponse) Proxy.newProxyInstance(SyslogPortManagerServletTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> "getWriter".equals(method.getName()) ? new PrintWriter(body) : null);
    }

    /**
     * Matches servlet method references such as servlet::add. The returned String is not used by
     * call.
     */
    private interface Action {
        String run(HttpServletRequest req, HttpServletResponse resp) throws Exception;
    }

    /**
     * The whole body must parse as one JSON object. For example, a body of {"STATUS_CODE":0} gives
     * 0, and an empty body throws a JSONException.
     */
    private static long call(Action action, String json) throws Exception {
        StringWriter body = new StringWriter();
        action.run(request(json), response(body));
        return new JSONObject(body.toString()).getLong("STATUS_CODE");
    }

    /**
     * Body for disable, markDefault, delete and removeDefault: upper-case PROTOCOL and PORT at the
     * top level, unlike add, which nests lower-case keys under portInfo.
     */
    private String portJson() {
        return new JSONObject().put("PROTOCOL", "UDP").put("PORT", port).toString();
    }

    /**
     * Returns null when no UDP row exists for the port, which is how the tests check a deletion.
     */
    private Row portRow() throws Exception {
        DataObject dataObject = ManageSyslogListenerPort.getDOByProtocolPort("UDP", port);
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("SysLogListenerPorts");
    }

    /**
     * The order matters. The port is added as non-default, disabled, then made default. Delete is
     * then refused with 7426 and the row is kept; only after removeDefault does delete succeed.
     */
    @Test
    public void portIsAddedDisabledMadeDefaultAndDeleted() throws Exception {
        SyslogPortManagerServlet servlet = SyslogPortManagerServlet.getInstance();
        String add = new JSONObject().put("authCreds", new JSONObject())
                .put("portInfo", new JSONObject().put("port", port).put("protocol", "UDP").put("isDefault", false)).toString();
        assertEquals(0, call(servlet::add, add));
        assertFalse((Boolean) portRow().get("ISDEFAULT"));

        assertEquals(0, call(servlet::disable, portJson()));
        assertFalse((Boolean) portRow().get("ENABLED"));

        assertEquals(0, call(servlet::markDefault, portJson()));
        assertTrue((Boolean) portRow().get("ISDEFAULT"));
        assertEquals("a default port is kept", 7426, call(servlet::delete, portJson()));

        assertEquals(0, call(servlet::removeDefault, portJson()));
        assertEquals(0, call(servlet::delete, portJson()));
        assertEquals(null, portRow());
    }

    @Test
    public void portAddedAsDefaultAndUnknownPortsAreRefused() throws Exception {
        SyslogPortManagerServlet servlet = SyslogPortManagerServlet.getInstance();
        // Before any add, delete and markDefault on the port both return 7961.
        assertEquals(7961, call(servlet::delete, portJson()));
        assertEquals(7961, call(servlet::markDefault, portJson()));

        // This add has no authCreds and is still accepted. isDefault true is stored directly on
        // the new row.
        String add = new JSONObject().put("portInfo", new JSONObject().put("port", port).put("protocol", "UDP").put("isDefault", true)).toString();
        assertEquals(0, call(servlet::add, add));
        assertTrue((Boolean) portRow().get("ISDEFAULT"));
        assertEquals("the same port twice", 7957, call(servlet::add, add));
    }
}
