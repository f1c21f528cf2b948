/*
 * Checks end to end that matching records raise a correlation incident. start inserts with SQL a
 * host, an alert criterion with one expression on MESSAGE, a notification profile, an action
 * mapped to that profile and an enabled rule that uses the action with a threshold of 2 hits in
 * 300000 ms. It then starts the search node, the correlation rules, the notification manager, the
 * record pipeline and finally a UDP syslog listener. The test sends three serialized records, two
 * containing "failed password", and polls the overview until the rule's incident appears. stop
 * deletes the inserted rows, children before the rows they reference, and stops the listener and
 * the node.
 */
package com.calvodex.ela.server.correlation.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Range;
import com.adventnet.sa.server.lc.RecordStore;
import com.adventnet.sa.server.lc.SyslogServer;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.correlation.common.data.CorrelationDataLoaderImpl;
import com.calvodex.ela.server.serialize.Serializer;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.zoho.za.dae.elastic.TestNode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records that match an enabled correlation rule, received as the service starts the correlation
 * engine, the alert engine and the record pipeline, raise a correlation incident that the
 * correlation overview shows.
 */
public class CorrelationRuleHandlerTest {

    /**
     * Fixed at class load, so the record times and the overview window share one reference point.
     */
    private static final long NOW = System.currentTimeMillis();
    private static SyslogServer listener;
    private static int port;
    private static long hostId;
    private static long notifId;
    private static long actionId;
    private static long ruleId;
    private static List<Long> loaded;

    @BeforeClass
    public static void start() throws Exception {
        // The engine keeps its rule data and pending incidents under ${server.dir}/server/correlation.
        if (System.getProperty("server.dir") == null) {
            // Only set when absent, so a directory given by the build is kept.
            System.setProperty("server.dir", Files.createTempDirectory("corr-test").toString());
        }
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            // Each RETURNING clause yields the generated id, which insert reads from the first
            // row.
            hostId = insert(con, "INSERT INTO Hosts (HOST_NAME, DISPLAY_NAME) VALUES ('db01', 'db01') RETURNING HOST_ID");
            notifId = insert(con, "INSERT INTO LACriteria (CRITERIA_NAME) VALUES ('Failed logon') RETURNING CRIT_ID");
            long expId = insert(con, "INSERT INTO LAExpression (TABLE_NAME, COLUMN_NAME, COMPARATOR, VALUE) VALUES ('EventLog', 'JSONAlertCrit', '=', "
                    + "'{\"isArr\":false,\"key\":\"MESSAGE\",\"value\":\"failed password\",\"condi\":4,\"type\":102}') RETURNING EXP_ID");
            // Links the criterion to its expression; MATCH_ALL is TRUE.
            execute(con, "INSERT INTO LACriteria2Expressions (CRIT_ID, EXP_ID, MATCH_ALL) VALUES (" + notifId + ", " + expId + ", TRUE)");
            // NOTIFID reuses the criterion's CRIT_ID, and that shared number ties the notification
            // profile to the criterion.
            execute(con, "INSERT INTO NotificationType (NOTIFID, NOTIFNAME, CRITICALITY, TRIGGERTIME, STATUS, NOOFOCCURRENCE, NOTIFINTERVAL, TYPE) "
                    + "VALUES (" + notifId + ", 'Failed logon', 'High', 0, 1, 1, 1, -1001)");
            // INSERT ... SELECT takes CATEGORY_ID from the category with this display name;
            // without that category no row is returned and setup fails.
            actionId = insert(con, "INSERT INTO CorrActionInfo (DISPLAY_NAME, IS_EDITABLE, IS_SYSTEMGENERATED, CATEGORY_ID) SELECT 'Failed logon', FALSE, TRUE, CATEGORY_ID "
                    + "FROM CorrActionCategory WHERE DISPLAY_NAME = 'ela.correlation.categories.action.0' RETURNING ACTION_ID");
            execute(con, "INSERT INTO CorrActionProfileMapping (ACTION_ID, NOTIFID) VALUES (" + actionId + ", " + notifId + ")");
            ruleId = insert(con, "INSERT INTO CorrRuleInfo (RULE_DISPLAY_NAME, IS_EDITABLE, IS_SYSTEMGENERATED, STATUS, CATEGORY_ID) SELECT 'Repeated failed logons', TRUE, FALSE, 1, CATEGORY_ID "
                    + "FROM CorrRuleCategory WHERE DISPLAY_NAME = 'ela.correlation.categories.rule.0' RETURNING RULE_ID");
            long configId = insert(con, "INSERT INTO CorrConfiguredActions (RULE_ID, ACTION_ID, CONFIG_ORDER) VALUES (" + ruleId + ", " + actionId + ", 1) RETURNING CONFIG_ID");
            // The rule's action needs 2 hits within 300000 ms, which is five minutes.
            execute(con, "INSERT INTO CorrActionDynamics (ACTION_CONFIG_ID, THRESHOLD_HITS, THRESHOLD_TIME) VALUES (" + configId + ", 2, 300000)");
        }
        ServerDetailsBean.getInstance();
        // The probed port is released here and rebound by the listener at the end of start.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        // The listener starts last, so no record arrives before the rules, the notification
        // manager and the record pipeline are running.
        TestNode.start();
        // The ids of the loaded rules are kept for the first assertion of the matching test.
        loaded = CorrelationRuleHandler.initializeCorrelationRules();
        NotificationManager.getInstance().init();
        RecordStore.getInstance().processRecord();
        listener = SyslogServer.createUDPServer(port);
    }

    @AfterClass
    public static void stop() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            // Configured actions go before their rule, and the action mapping before its action.
            execute(con, "DELETE FROM CorrConfiguredActions WHERE RULE_ID = " + ruleId);
            execute(con, "DELETE FROM CorrRuleInfo WHERE RULE_ID = " + ruleId);
            execute(con, "DELETE FROM CorrActionProfileMapping WHERE ACTION_ID = " + actionId);
            execute(con, "DELETE FROM CorrActionInfo WHERE ACTION_ID = " + actionId);
            execute(con, "DELETE FROM NotificationType WHERE NOTIFID = " + notifId);
            // Expressions are deleted through the link table before the link rows are gone, since
            // the subquery needs them.
            execute(con, "DELETE FROM LAExpression WHERE EXP_ID IN (SELECT EXP_ID FROM LACriteria2Expressions WHERE CRIT_ID = " + notifId + ")");
            execute(con, "DELETE FROM LACriteria2Expressions WHERE CRIT_ID = " + notifId);
            execute(con, "DELETE FROM LACriteria WHERE CRIT_ID = " + notifId);
            execute(con, "DELETE FROM Hosts WHERE HOST_ID = " + hostId);
        }
        listener.stopServer();
        TestNode.stop();
    }

    /**
     * Runs a statement ending in RETURNING as a query and returns the first column of its first
     * row; if no row comes back, getLong throws.
     */
    private static long insert(Connection con, String sql) throws Exception {
        try (PreparedStatement statement = con.prepareStatement(sql); ResultSet rs = statement.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static void execute(Connection con, String sql) throws Exception {
        try (PreparedStatement statement = con.prepareStatement(sql)) {
            statement.executeUpdate();
        }
    }

    /**
     * Builds one record of type Unix for host db01, timed one second before NOW, packs it with
     * Serializer and sends it as a single UDP datagram to the listener on localhost. LinkedHashMap
     * keeps the fields in the order they are put.
     */
    private static void send(String message) throws Exception {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put("HOSTNAME", "db01");
        fields.put("HOSTID", hostId);
        fields.put("TIME", NOW - 1000);
        fields.put("MESSAGE", message);
        Serializer serializer = new Serializer();
        serializer.packParsedData("Unix", fields);
        byte[] data = serializer.getData();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddressHandler.getInetAddress("localhost"), port));
        }
    }

    /** Polls the overview; until a corr_ index exists, the search has no aggregations to read. */
    private static Map<Long, JSONObject> overview() throws Exception {
        RuntimeException last = null;
        // Up to 120 attempts 500 ms apart, so about one minute before giving up.
        for (int i = 0; i < 120; i++) {
            TestNode.refresh();
            try {
                // The window is one hour either side of NOW, which covers the record times.
                Map<Long, JSONObject> overview = new CorrelationDataLoaderImpl().getOverviewData(NOW - 3600000L, NOW + 3600000L, null, new Range(1, 10), Locale.ENGLISH, false, null, TimeZone.getDefault());
                if (overview.containsKey(ruleId)) {
                    return overview;
                }
            } catch (RuntimeException exp) {
                last = exp;
            }
            Thread.sleep(500);
        }
        // The last exception, if any, becomes the cause of the failure.
        throw new AssertionError("no incident of rule " + ruleId, last);
    }

    @Test
    public void repeatedMatchesRaiseAnIncidentShownInTheOverview() throws Exception {
        assertTrue(String.valueOf(loaded), loaded.contains(ruleId));
        send("sshd failed password for root");
        // This record does not contain "failed password", so only two of the three records match.
        send("sshd accepted password for alice");
        send("sshd failed password for admin");
        Map<Long, JSONObject> overview = overview();
        JSONObject incident = overview.get(ruleId);
        // Two matches against a threshold of 2 hits give one incident.
        assertEquals(1, incident.getLong("HITS"));
        assertEquals("Repeated failed logons", incident.getString("RULE_NAME"));
    }

    @Test
    public void secondBulkStartIsRefused() {
        try {
            // start has already loaded the rules, so this call is a second load whichever test
            // runs first.
            CorrelationRuleHandler.initializeCorrelationRules();
            fail("rules loaded twice");
        } catch (BaseStatusCode refused) {
            assertEquals(2007429L, refused.getOrgStatusCode());
        }
        // The refused call must leave the rules marked as initialized.
        assertTrue(CorrelationRuleHandler.isCorrelationRulesInitialized());
    }
}
