/*
 * Builds an alert profile directly in the database, then starts the search node, alert engine,
 * record pipeline and UDP listener in that order. The profile is a criterion with one expression
 * on MESSAGE, a notification type that reuses the criterion's id, and a link to the test host.
 * Tests send serialized records over loopback, poll the search node for indexed alerts or logs,
 * and read the alert list through the web table model. One test drives threshold counting on a
 * profile object with no network, and another puts an alert straight into the incident rule queue
 * and polls the incident table. Teardown stops the listener and node, then deletes the rows it
 * added.
 */
package com.adventnet.sa.server.nf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sa.server.lc.RecordStore;
import com.adventnet.sa.server.lc.SyslogServer;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.incident.rule.ELAIncidentRuleHandler;
import com.calvodex.ela.server.serialize.Serializer;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.alert.AlertTableModel;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.elastic.TestNode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A record that matches an enabled alert profile, received as the service starts the alert
 * engine and the record pipeline, raises an alert that the alert list shows.
 */
public class NotificationManagerTest {

    private static final long NOW = System.currentTimeMillis();
    private static SyslogServer listener;
    private static int port;
    private static long hostId;
    /**
     * Generated criterion id, reused as the notification type's NOTIFID and as the key of the host
     * link and the incident-rule link.
     */
    private static long notifId;

    @BeforeClass
    public static void start() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            hostId = insert(con, "INSERT INTO Hosts (HOST_NAME, DISPLAY_NAME) VALUES ('web01', 'web01') RETURNING HOST_ID");
            notifId = insert(con, "INSERT INTO LACriteria (CRITERIA_NAME) VALUES ('Failed logons') RETURNING CRIT_ID");
            // The expression's match rule is stored as JSON on the MESSAGE key with the text
            // "failed password"; the matching test sends a message containing that text and the
            // other test one that lacks it.
            long expId = insert(con, "INSERT INTO LAExpression (TABLE_NAME, COLUMN_NAME, COMPARATOR, VALUE) VALUES ('Eventlog', 'JSONAlertCrit', '=', "
                    + "'{\"isArr\":false,\"key\":\"MESSAGE\",\"value\":\"failed password\",\"condi\":4,\"type\":102}') RETURNING EXP_ID");
            execute(con, "INSERT INTO LACriteria2Expressions (CRIT_ID, EXP_ID, MATCH_ALL) VALUES (" + notifId + ", " + expId + ", TRUE)");
            // NOTIFID is set to the criterion id rather than generated, so one id names the
            // profile in both tables; STATUS starts at 1, the value the disabling test restores
            // after setting 2.
            execute(con, "INSERT INTO NotificationType (NOTIFID, NOTIFNAME, CRITICALITY, TRIGGERTIME, STATUS, NOOFOCCURRENCE, NOTIFINTERVAL, TYPE, ISRESOLVENEEDED) "
                    + "VALUES (" + notifId + ", 'Failed logons', 'Critical', 0, 1, 1, 60, -1, FALSE)");
            // Links the profile to the test host, whose id every sent record carries.
            execute(con, "INSERT INTO HostNotification (NOTIFID, HOSTID) VALUES (" + notifId + ", " + hostId + ")");
        }
        ServerDetailsBean.getInstance();
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        TestNode.start();
        // The alert engine is initialised before record processing and the listener start, ahead
        // of any incoming record.
        NotificationManager.getInstance().init();
        RecordStore.getInstance().processRecord();
        listener = SyslogServer.createUDPServer(port);
    }

    @AfterClass
    public static void stop() throws Exception {
        listener.stopServer();
        TestNode.stop();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            execute(con, "DELETE FROM HostNotification WHERE NOTIFID = " + notifId);
            execute(con, "DELETE FROM NotificationType WHERE NOTIFID = " + notifId);
            // Expressions are deleted through the link table before the link rows go, because the
            // subquery finds them only while those rows exist.
            execute(con, "DELETE FROM LAExpression WHERE EXP_ID IN (SELECT EXP_ID FROM LACriteria2Expressions WHERE CRIT_ID = " + notifId + ")");
            execute(con, "DELETE FROM LACriteria2Expressions WHERE CRIT_ID = " + notifId);
            execute(con, "DELETE FROM LACriteria WHERE CRIT_ID = " + notifId);
            execute(con, "DELETE FROM Hosts WHERE HOST_ID = " + hostId);

        }
    }

    /**
     * Returns the first column of the first row, which for INSERT ... RETURNING is the generated
     * key.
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
     * Packs the same "Unix" record as the listener test, stamped one second before NOW, and sends
     * it as one datagram to the listener's port.
     */
    private static void send(String message) throws Exception {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put("HOSTNAME", "web01");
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

    /**
     * Runs a phrase match on MESSAGE against the index pattern up to 60 times, 250 ms apart,
     * refreshing first; returns the last hit count, zero if nothing appeared.
     */
    private static long found(String index, String text) {
        long hits = 0;
        for (int i = 0; i < 60 && hits == 0; i++) {
            TestNode.refresh();
            hits = Node.getClient().prepareSearch(index).setQuery(QueryBuilders.matchPhraseQuery("MESSAGE", text)).get().getHits().getTotalHits();
            if (hits == 0) {
                sleep(250);
            }
        }
        return hits;
    }

    /**
     * Restores the interrupt flag instead of throwing, so a polling loop ends only at its own
     * bound.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Queries the alert table as the web client would, for the window of one minute around NOW;
     * the anonymous handler runs as user 1 in English and answers only the "request" parameter,
     * with the same JSON body.
     */
    private static JSONObject alertList() throws Exception {
        TestNode.refresh();
        final JSONObject body = new JSONObject().put("TABLE_NAME", "Table035").put("PAGE_LENGTH", 25).put("STARTFROM", 1)
                .put("DATE", new JSONObject().put("startTime", NOW - 60000).put("endTime", NOW + 60000)).put("widgetData", new JSONArray());
        ResponseBuilder response = new ResponseBuilder();
        new AlertTableModel().execute(new ClientRequestHandler(null, null) {
            {
                // Instance initializer that sets the handler's user and locale fields.
                this.userID = 1L;
                this.locale = Locale.ENGLISH;
            }

            @Override
            public String getRequestParameter(String name) {
                return "request".equals(name) ? body.toString() : null;
            }
        }, body, response);
        return response.getResponseJson();
    }

    @Test
    public void matchingRecordRaisesAlertInTheList() throws Exception {
        send("sshd failed password for alice");
        // One hit under alerts_* shows the profile fired once for the matching message.
        assertEquals(1, found("alerts_*", "alice"));
        JSONObject list = alertList();
        // Exactly one row is expected, so no other alert may lie in the window when this runs.
        assertEquals(1, list.getLong("TOTAL_COUNT"));
        JSONObject row = list.getJSONArray("response").getJSONObject(0);
        assertEquals("Failed logons", row.get("AlertTable_NF_NAME"));
        assertEquals(String.valueOf(notifId), row.get("AlertTable_NF_ID"));
    }

    @Test
    public void otherRecordOrDisabledProfileRaisesNoAlert() throws Exception {
        // A baseline is taken so alerts raised earlier in the class do not affect the final
        // comparison.
        long before = alertList().getLong("TOTAL_COUNT");
        NotificationManager manager = NotificationManager.getInstance();
        // The non-matching record is sent while the profile is enabled; status 2 is then set so
        // the matching record arrives while it is disabled.
        send("sshd accepted password for bob");
        manager.changeNotificationStatus(notifId, 2);
        try {
            send("sshd failed password for carol");
            // Finding both records under logs_* shows they went through the pipeline, so an absent
            // alert is not due to a lost datagram.
            assertEquals(1, found("logs_*", "bob"));
            assertEquals(1, found("logs_*", "carol"));
            sleep(1000);
        } finally {
            // Re-enabling in finally leaves the profile active for later tests even when an
            // assertion above fails.
            manager.changeNotificationStatus(notifId, 1);
        }
        sleep(1000);
        // An unchanged count shows neither record raised an alert.
        assertEquals(before, alertList().getLong("TOTAL_COUNT"));
    }

    @Test
    public void thresholdProfileAlertsOnlyOnOccurrencesWithinItsInterval() {
        // The assertions treat this profile as needing two occurrences for one host within 60000
        // ms.
        CustomAlertProfile profile = new CustomAlertProfile(2, 60000L, 0, 0);
        profile.setNotifId(900001L);
        Map<String, Object> log = new LinkedHashMap<String, Object>();
        log.put("MESSAGE", "sshd failed password");
        // A single occurrence at NOW does not reach the threshold; the second at NOW + 30000 is 30
        // s later, inside 60 s, so it does.
        assertFalse(profile.hasThresholdReached(hostId, NOW, log));
        assertTrue(profile.hasThresholdReached(hostId, NOW + 30000, log));
        // On reaching the threshold the profile writes its notification id, as a string, into the
        // log map.
        assertEquals("900001", log.get("thresholdAlertId"));
        // NOW + 100000 is 70 s after the last occurrence, and NOW + 200000 is 100 s after that, so
        // each stands alone outside the interval.
        assertFalse(profile.hasThresholdReached(hostId, NOW + 100000, log));
        assertFalse(profile.hasThresholdReached(hostId, NOW + 200000, log));
        // A different host id does not add to this host's count; NOW + 220000 is 20 s after NOW +
        // 200000, giving two occurrences within 60 s.
        assertFalse(profile.hasThresholdReached(hostId + 1, NOW + 210000, log));
        assertTrue(profile.hasThresholdReached(hostId, NOW + 220000, log));
    }

    @Test
    public void alertOfTheProfileThatAnIncidentRuleNamesCreatesAnIncident() throws Exception {
        long ruleId;
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            ruleId = insert(con, "INSERT INTO ADSIncidentRules (INCIDENT_RULE_NAME, IS_ENABLED, ASSIGN_TO, CREATED_BY_USER_ID) VALUES ('Brute force', TRUE, 1, 1) RETURNING INCIDENT_RULE_ID");
            // The link row ties the profile's id to the new rule; "order" is quoted because it is
            // an SQL reserved word.
            execute(con, "INSERT INTO IncidentRuleVsAlertProfile (ALERT_PROFILE_ID, ADSF_INCIDENT_RULE_ID, \"order\", CONDITION, LOGIC) VALUES (" + notifId + ", " + ruleId + ", 1, 1, 111)");
        }
        // Reloads the rules so the handler knows the new one before the alert is queued.
        ELAIncidentRuleHandler.refreshIncidentRules();
        try {
            // an alert of the profile as the alert engine hands it on after indexing it
            ELAIncidentRuleHandler.addLogInIncidentRuleQueue(new JSONObject().put("NF_ID", notifId).put("HOSTNAME", "web01")
                    .put("TIME", NOW).put("MESSAGE", "sshd failed password for dave").put("ALERT_ID", "alerts_0###dave"));
            long incidents = 0;
            // Polls up to 60 times, 250 ms apart, for incidents created under this rule.
            for (int i = 0; i < 60 && incidents == 0; i++) {
                sleep(250);
                try (Connection con = RelationalAPI.getInstance().getConnection();
                        ResultSet rs = con.prepareStatement("SELECT COUNT(*) FROM ADSIncidents WHERE INCIDENT_RULE_ID = " + ruleId).executeQuery()) {
                    rs.next();
                    incidents = rs.getLong(1);
                }
            }
            assertEquals(1, incidents);
        } finally {
            try (Connection con = RelationalAPI.getInstance().getConnection()) {
                // The link row is deleted before the rule it references, and the final reload
                // drops the rule from the handler for later tests.
                execute(con, "DELETE FROM IncidentRuleVsAlertProfile WHERE ADSF_INCIDENT_RULE_ID = " + ruleId);
                execute(con, "DELETE FROM ADSIncidentRules WHERE INCIDENT_RULE_ID = " + ruleId);
            }
            ELAIncidentRuleHandler.refreshIncidentRules();
        }
    }
}
