/*
 * Starts a UDP listener on a free local port, backed by a test search node and the record
 * pipeline, then sends it serialized records and checks through the web client's search that they
 * are indexed. Setup inserts a host row whose generated id goes into every record. It starts the
 * search node and record processing before the listener; teardown stops them in turn and deletes
 * the host. Records are stamped one second before NOW and searches cover one minute either side of
 * it, so sent records fall inside the window. Indexing runs asynchronously, so each check polls
 * and refreshes the node before searching.
 */
package com.adventnet.sa.server.lc;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.search.implementations.SearchDataRetrievalImpl;
import com.calvodex.ela.server.search.implementations.SearchPreprocessImpl;
import com.calvodex.ela.server.serialize.Serializer;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.zoho.za.dae.elastic.TestNode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A record sent by the collector to the local listener, as the service starts it, is found by
 * the log search of the web client.
 */
public class SyslogServerTest {

    /**
     * Fixed once for the class, so record timestamps and search windows share one reference point.
     */
    private static final long NOW = System.currentTimeMillis();
    private static SyslogServer listener;
    private static int port;
    private static long hostId;

    @BeforeClass
    public static void startListener() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement add = con.prepareStatement("INSERT INTO Hosts (HOST_NAME) VALUES (?) RETURNING HOST_ID")) {
            add.setString(1, "web01");
            try (ResultSet rs = add.executeQuery()) {
                rs.next();
                hostId = rs.getLong(1);
            }
        }
        ServerDetailsBean.getInstance();
        // Port 0 asks the system for any free port; the socket is closed at once so the listener
        // can bind the same number.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        TestNode.start();
        // Record processing is started before the listener binds, so the first datagram already
        // has a consumer.
        RecordStore.getInstance().processRecord();
        listener = SyslogServer.createUDPServer(port);
    }

    @AfterClass
    public static void stopListener() throws Exception {
        listener.stopServer();
        TestNode.stop();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement remove = con.prepareStatement("DELETE FROM Hosts WHERE HOST_ID = ?")) {
            remove.setLong(1, hostId);
            remove.executeUpdate();
        }
    }

    private static void send(byte[] data) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddressHandler.getInetAddress("localhost"), port));
        }
    }

    /**
     * LinkedHashMap keeps the fields in insertion order for packing as a "Unix" record; TIME of
     * NOW - 1000 lies inside the search window of NOW - 60000 to NOW + 60000.
     */
    private static byte[] record(String message) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put("HOSTNAME", "web01");
        fields.put("HOSTID", hostId);
        fields.put("TIME", NOW - 1000);
        fields.put("MESSAGE", message);
        Serializer serializer = new Serializer();
        serializer.packParsedData("Unix", fields);
        return serializer.getData();
    }

    private static JSONObject search(String query) throws Exception {
        JSONObject request = new JSONObject().put("QUERY", query).put("LOGTYPE", new JSONArray()).put("DEVICES", new JSONObject())
                .put("DATE", new JSONObject().put("startTime", NOW - 60000).put("endTime", NOW + 60000)).put("USER_ID", 1);
        SearchRequest searchRequest = new SearchRequest(request, null, 1);
        new SearchPreprocessImpl().preProcessRequest(searchRequest);
        ((SearchQueryParams) searchRequest.getAdditionalParam()).setSessionID("session");
        return new SearchDataRetrievalImpl().getClientData(searchRequest);
    }

    /**
     * Waits at most 300 rounds of 100 ms, about 30 s, and returns quietly on timeout, so a caller
     * has to check the count itself.
     */
    private static void awaitCount(long count) throws InterruptedException {
        for (int i = 0; i < 300 && SyslogServer.getLogCount() < count; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Tries up to 60 times, 250 ms apart, refreshing first so recent writes are searchable; on
     * timeout it returns the last zero-count result, so the caller's assertion reports the
     * failure.
     */
    private static JSONObject awaitFound(String query) throws Exception {
        JSONObject result = null;
        for (int i = 0; i < 60; i++) {
            TestNode.refresh();
            result = search(query);
            if (result.getLong("TOTAL_COUNT") > 0) {
                break;
            }
            Thread.sleep(250);
        }
        return result;
    }

    @Test
    public void recordOnTheListenerIsFoundBySearch() throws Exception {
        send(record("sshd accepted password for alice"));
        JSONObject result = awaitFound("alice");
        // The count must be exactly one, so the search term has to appear in no other record sent
        // within the window.
        assertEquals(1, result.getLong("TOTAL_COUNT"));
        JSONObject row = result.getJSONArray("ROWS").getJSONObject(0);
        assertEquals("web01", row.get("HOSTNAME"));
    }

    @Test
    public void cutDatagramIsDroppedUncounted() throws Exception {
        byte[] cut = record("sshd accepted password for mallory");
        long before = SyslogServer.getLogCount();
        // Dropping the last five bytes yields a truncated datagram that the listener must discard
        // without raising its log count.
        send(Arrays.copyOf(cut, cut.length - 5));
        // The intact record sent after the cut one gives the listener time to handle both before
        // the counter and the second search are checked.
        send(record("sshd accepted password for bob"));
        assertEquals(1, awaitFound("bob").getLong("TOTAL_COUNT"));
        // Only the intact record may add to the counter read before either send.
        assertEquals(before + 1, SyslogServer.getLogCount());
        assertEquals(0, search("mallory").getLong("TOTAL_COUNT"));
    }
}

