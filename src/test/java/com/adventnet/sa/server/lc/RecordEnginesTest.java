/*
 * Builds a temporary home, seeds database rows for alert profiles, an incident rule, correlation
 * and activity rules and an analytics forwarding profile, then starts the services through Starter
 * and sends packed records as UDP datagrams to the local listener's port. Setup order matters:
 * files and system properties first, then the embedded message broker and the HTTP server that
 * answers the broker-settings call, then the rows, the services, the correlation and activity
 * engines, and last the device. Each test sends records with its own words and polls the search
 * node, the database, the UDP receiver or the broker queue until the engine's output appears. The
 * ids kept in static fields tie seeded rows to the assertions.
 */
package com.adventnet.sa.server.lc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.Starter;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.common.logforwarder.ForwarderProfileHandler;
import com.calvodex.ela.server.common.schedule.configuration.DeviceIPAddressUpdater;
import com.calvodex.ela.server.correlation.config.CorrelationRuleHandler;
import com.calvodex.ela.server.correlation.session.ActivityHandler;
import com.calvodex.ela.server.common.logforwarder.LogForwarderOperationHandler;
import com.calvodex.ela.server.logcollection.logcollector.request.LCRequestManager;
import com.calvodex.ela.server.serialize.Serializer;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.DeviceOperations;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.commons.io.FileUtils;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engines the log service sets going, started by the container under a copy of the home's
 * settings, on records that reach the local listener: incident rules, correlation rules and session
 * activities (their engines started as the premium licence check would start them), threat feed file
 * matching, forwarding, archiving and the audit trail of settings changes. Runs against the database of
 * home/conf/database_params.conf.
 */
public class RecordEnginesTest {

    /**
     * One timestamp per run keeps the host, profile and queue names unique against a database
     * reused across runs.
     */
    private static final long NOW = System.currentTimeMillis();
    private static final String HOST = "eng-" + NOW;
    private static Path home;
    private static long hostId;
    private static long profileId;
    private static long corrRuleId;
    private static long providerId;
    /**
     * The listener port passed to the services as sysPort; send aims every record at it.
     */
    private static int sysPort;
    /**
     * Receives forwarded records; its 15 s timeout makes receive fail instead of waiting forever.
     */
    private static DatagramSocket receiver;
    private static BrokerService broker;
    private static HttpServer analytics;
    /**
     * Expected back, followed by a comma, in the UNIQUE_IDS of the queued event.
     */
    private static long analyticsProfileId;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("engines-home");
        FileUtils.copyDirectory(new File("home", "conf"), home.resolve("conf").toFile());
        // the installation's details, read at the first start of a new database
        FileUtils.copyDirectory(new File("home", "blog"), home.resolve("blog").toFile());
        Files.createDirectories(home.resolve("conf/dae"));
        // The nanoTime in the cluster name keeps this search node apart from any other run.
        Files.write(home.resolve("conf/dae/dae.properties"), ("node.transport.local.port=19300-19400\n"
                + "node.http.local.port=19200-19300\nbulk.concurrent_requests=0\ncluster.name=test-" + System.nanoTime() + "\n").getBytes(StandardCharsets.UTF_8));
        // the user's feed file, imported at the start once the import is switched on
        Path threat = home.resolve("conf/EventLogAnalyzer/threat/threatstore.properties");
        // Turns the import schedule on in the copied settings; if the file holds a different line,
        // replace changes nothing and the import stays off.
        Files.write(threat, new String(Files.readAllBytes(threat), StandardCharsets.UTF_8)
                .replace("dae.threat.import.schedule.enable=false", "dae.threat.import.schedule.enable=true").getBytes(StandardCharsets.UTF_8));
        Path feeds = Files.createDirectories(home.resolve("data/za/threatfeeds/ThreatImport/Import"));
        // One indicator per line: an address and a domain name.
        Files.write(feeds.resolve("feed.csv"), "10.66.77.88\nevil-updates.example.net\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("server.home", home.toString());
        System.setProperty("server.dir", home.toString());
        // Each port is taken free by binding port 0 and closing the socket, so the service can
        // bind it.
        sysPort = freePort();
        System.setProperty("sysPort", String.valueOf(sysPort));
        System.setProperty("evtPort", String.valueOf(freePort()));
        System.setProperty("orclPort", String.valueOf(freePort()));
        // Runs after server.home and the port properties are set, since those are in place before
        // the system properties load.
        Starter.loadSystemProperties();
        // the behaviour-analytics product: its message broker, and its answer to the call for the broker's settings
        broker = new BrokerService();
        // A broker that keeps nothing on disk and has no JMX; port 0 lets it pick a free port,
        // read back below.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:0");
        broker.start();
        int brokerPort = broker.getTransportConnectors().get(0).getConnectUri().getPort();
        analytics = HttpServer.create(new InetSocketAddress(InetAddressHandler.getInetAddress("localhost"), 0), 0);
        // Answers with the broker's port, the credentials and the queue name; the consumer in the
        // analytics test uses the same ones.
        analytics.createContext("/RestAPI/FETCH_ACTIVEMQ_CONF_FROM_UEBA", exchange -> {
            byte[] body = new JSONObject().put("port", brokerPort).put("userName", "fwd").put("password", "fwd-pass").put("queueName", "fwd-" + NOW)
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        analytics.start();

        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            // profileId is used as both the CRIT_ID and the NOTIFID, linking the criteria to its
            // notification type row; the expression matches records whose MESSAGE holds "failed
            // password".
            profileId = insert(con, "INSERT INTO LACriteria (CRITERIA_NAME) VALUES ('Failed logons " + NOW + "') RETURNING CRIT_ID");
            long expId = insert(con, "INSERT INTO LAExpression (TABLE_NAME, COLUMN_NAME, COMPARATOR, VALUE) VALUES ('Eventlog', 'JSONAlertCrit', '=', "
                    + "'{\"isArr\":false,\"key\":\"MESSAGE\",\"value\":\"failed password\",\"condi\":4,\"type\":102}') RETURNING EXP_ID");
            execute(con, "INSERT INTO LACriteria2Expressions (CRIT_ID, EXP_ID, MATCH_ALL) VALUES (" + profileId + ", " + expId + ", TRUE)");
            execute(con, "INSERT INTO NotificationType (NOTIFID, NOTIFNAME, CRITICALITY, TRIGGERTIME, STATUS, NOOFOCCURRENCE, NOTIFINTERVAL, TYPE, ISRESOLVENEEDED) "
                    + "VALUES (" + profileId + ", 'Failed logons " + NOW + "', 'Critical', 0, 1, 1, 60, -1, FALSE)");
            // The profile applies to the host group named UnixGroup, which the test expects to
            // hold the Unix device added later.
            execute(con, "INSERT INTO HostGroupNotification (NOTIFID, GROUPID) SELECT " + profileId + ", ID FROM HostGroup WHERE NAME = 'UnixGroup'");
            // the analytics product integrated, and its forwarding profile of the records that it asked for
            try (PreparedStatement statement = con.prepareStatement("INSERT INTO ADSProductDetails (PRODUCT_ID, PROTOCOL, HOST, PORT, IS_INTEGRATED) SELECT PRODUCT_ID, 'http', 'localhost', ?, TRUE"
                    + " FROM ADSProducts WHERE PRODUCT_NAME = 'CalvoDex Log360 UEBA' ON CONFLICT (PRODUCT_ID) DO UPDATE SET HOST = EXCLUDED.HOST, PORT = EXCLUDED.PORT, IS_INTEGRATED = TRUE")) {
                statement.setInt(1, analytics.getAddress().getPort());
                statement.executeUpdate();
            }
            analyticsProfileId = insert(con, "INSERT INTO LACriteria (CRITERIA_NAME) VALUES ('UEBALogForwarder" + NOW + "') RETURNING CRIT_ID");
            long analyticsExpId = insert(con, "INSERT INTO LAExpression (TABLE_NAME, COLUMN_NAME, COMPARATOR, VALUE) VALUES ('Eventlog', 'JSONAlertCrit', '=', "
                    + "'{\"isArr\":false,\"key\":\"MESSAGE\",\"value\":\"privilege granted\",\"condi\":4,\"type\":102}') RETURNING EXP_ID");
            execute(con, "INSERT INTO LACriteria2Expressions (CRIT_ID, EXP_ID, MATCH_ALL) VALUES (" + analyticsProfileId + ", " + analyticsExpId + ", TRUE)");
            execute(con, "INSERT INTO NotificationType (NOTIFID, NOTIFNAME, CRITICALITY, TRIGGERTIME, STATUS, NOOFOCCURRENCE, NOTIFINTERVAL, TYPE, ISRESOLVENEEDED) "
                    + "VALUES (" + analyticsProfileId + ", 'UEBALogForwarder" + NOW + "', 'High', 0, 1, 1, 60, -1005, FALSE)");
            // The incident rule is tied to the failed-logon profile, so an alert of that profile
            // is expected to raise an incident under this rule's name.
            long ruleId = insert(con, "INSERT INTO ADSIncidentRules (INCIDENT_RULE_NAME, SEVERITY_ID, IS_ENABLED, CREATED_BY_USER_ID, ASSIGN_TO) "
                    + "VALUES ('Failed logons incident " + NOW + "', 1, TRUE, 1, 1) RETURNING INCIDENT_RULE_ID");
            execute(con, "INSERT INTO IncidentRuleVsAlertProfile (ALERT_PROFILE_ID, ADSF_INCIDENT_RULE_ID, \"order\", CONDITION, LOGIC) VALUES ("
                    + profileId + ", " + ruleId + ", 1, 1, 111)");
            // a correlation rule of two invalid users, and a session activity from tunnel up to tunnel down of a user
            corrRuleId = rule(con, 1, "ela.correlation.categories.rule.0", action(con, "invalid user"), 2);
            long openRule = rule(con, 2, "ela.correlation.categories.activity.rule.1", action(con, "tunnel up"), 1);
            long closeRule = rule(con, 2, "ela.correlation.categories.activity.rule.1", action(con, "tunnel down"), 1);
            // The activity rule itself has no action; the provider below ties it to the open rule
            // as initiator and the close rule as terminator.
            long activityRule = rule(con, 2, "ela.correlation.categories.activity.rule.1", null, 0);
            // The provider is attached to the first activity monitor profile by PROFILE_ID.
            providerId = insert(con, "INSERT INTO ActivityRuleProviders (PROFILE_ID, DISPLAY_NAME, IS_EDITABLE, IS_SYSTEMGENERATED, STATUS, RULE_ID) SELECT PROFILE_ID, "
                    + "?, TRUE, FALSE, 1, ? FROM ActivityMonitorProfile ORDER BY PROFILE_ID LIMIT 1 RETURNING PROVIDER_ID", "Tunnel " + NOW, activityRule);
            // Selects the provider, the rule and the CONFIG_ID of that rule's configured action,
            // so each side points at the action set up by rule().
            String side = "SELECT ?, ?, CONFIG_ID FROM CorrConfiguredActions WHERE RULE_ID = ?";
            execute(con, "INSERT INTO ActivityInitiatorInfo (PROVIDER_ID, RULE_ID, PRIMARY_ACTIONID) " + side, providerId, openRule, openRule);
            execute(con, "INSERT INTO ActivityTerminatorInfo (PROVIDER_ID, RULE_ID, PRIMARY_ACTIONID) " + side, providerId, closeRule, closeRule);
            // The same USERNAME field is the initiator and terminator field, so a start and an end
            // are paired when their users match.
            long linked = insert(con, "INSERT INTO ActivityRuleLinkedFields (PROVIDER_ID, INIT_FIELD_ID, TERM_FIELD_ID) SELECT ?, FIELD_ID, FIELD_ID "
                    + "FROM NoSqlIndexFields WHERE FIELD_INDEX_NAME = 'USERNAME' RETURNING LINKED_FIELD_ID", providerId);
            execute(con, "INSERT INTO ActivitySharedFieldStatus (LINKED_FIELD_ID, STATUS) VALUES (?, TRUE)", linked);
        }
        // Services start in the listed order.
        Starter.startServices(new StringReader("TaskEngine=com.adventnet.taskengine.internal.TaskEngineService\n"
                + "Elasticsearch=com.zoho.za.dae.service.StandaloneService\n"
                + "ADSFService=com.calvodex.ela.server.service.ELAADSFService\n"
                + "DataManagement=com.adventnet.la.util.dm.DataManagement\n"
                + "EAService=com.adventnet.sa.server.EAService\n"));
        // behind the premium licence check of EAService.checkAndStartCorrActivityEngine, which stays: what it starts when it passes
        CorrelationRuleHandler.initializeCorrelationRules();
        ActivityHandler.initializeActivities();
        // Waits up to 40 × 250 ms = 10 s for the activity engine, then goes on even if it is not
        // initialised.
        for (int i = 0; i < 40 && !ActivityHandler.IS_INITIALIZED.get(); i++) {
            Thread.sleep(250);
        }
        // the device as the collector has it added when it first hears from it
        JSONObject identity = new JSONObject().put("FQDN", HOST).put("DNSNAME", HOST).put("TYPE", "Unix").put("SYSLOGPORT", "514").put("SYSLOGPROTOCOL", "UDP");
        JSONObject added = new JSONObject();
        // The device is added from the same JSON shape as a collector's data, and its new id is
        // written into added under DEVICE_ID.
        LCRequestManager.autoAddDevice(new JSONObject().put("DATA", new JSONObject().put("LOGCOLLECTIONINFO",
                new JSONObject().put("DEVICE", new JSONObject().put("DEVICEIDENTITY", identity)))), added);
        hostId = added.getLong("DEVICE_ID");
        // Bound to localhost on a free port; the forwarding test points its profile at this port.
        receiver = new DatagramSocket(0, InetAddressHandler.getInetAddress("localhost"));
        receiver.setSoTimeout(15000);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closes the receiver and stops services before the HTTP server and broker they may still
        // be calling.
        receiver.close();
        Starter.stopServices();
        analytics.stop(0);
        broker.stop();
        FileUtils.deleteQuietly(home.toFile());
    }

    private static int freePort() throws Exception {
        try (DatagramSocket free = new DatagramSocket(0)) {
            return free.getLocalPort();
        }
    }

    /**
     * Binds the values to the placeholders in order, starting at 1.
     */
    private static PreparedStatement prepare(Connection con, String sql, Object... values) throws Exception {
        PreparedStatement statement = con.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    /**
     * Runs the statement as a query and returns the first column of the first row: the generated
     * id of an INSERT … RETURNING, or the number from a COUNT.
     */
    private static long insert(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement statement = prepare(con, sql, values); ResultSet rs = statement.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static void execute(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement statement = prepare(con, sql, values)) {
            statement.executeUpdate();
        }
    }

    /** A correlation action whose alert profile matches records with the words. */
    private static long action(Connection con, String words) throws Exception {
        // The criteria id is reused as the NOTIFID, as in setup; the expression matches records
        // whose MESSAGE holds the words.
        long notifId = insert(con, "INSERT INTO LACriteria (CRITERIA_NAME) VALUES (?) RETURNING CRIT_ID", words + " " + NOW);
        long expId = insert(con, "INSERT INTO LAExpression (TABLE_NAME, COLUMN_NAME, COMPARATOR, VALUE) VALUES ('EventLog', 'JSONAlertCrit', '=', ?) RETURNING EXP_ID",
                new JSONObject().put("isArr", false).put("key", "MESSAGE").put("value", words).put("condi", 4).put("type", 102).toString());
        execute(con, "INSERT INTO LACriteria2Expressions (CRIT_ID, EXP_ID, MATCH_ALL) VALUES (?, ?, TRUE)", notifId, expId);
        execute(con, "INSERT INTO NotificationType (NOTIFID, NOTIFNAME, CRITICALITY, TRIGGERTIME, STATUS, NOOFOCCURRENCE, NOTIFINTERVAL, TYPE) "
                + "VALUES (?, ?, 'High', 0, 1, 1, 1, -1001)", notifId, words + " " + NOW);
        // The action is placed in the category with that display name and mapped to the
        // notification just made, so a matching record counts as a hit of this action.
        long actionId = insert(con, "INSERT INTO CorrActionInfo (DISPLAY_NAME, IS_EDITABLE, IS_SYSTEMGENERATED, CATEGORY_ID) SELECT ?, FALSE, TRUE, CATEGORY_ID "
                + "FROM CorrActionCategory WHERE DISPLAY_NAME = 'ela.correlation.categories.action.0' RETURNING ACTION_ID", words + " " + NOW);
        execute(con, "INSERT INTO CorrActionProfileMapping (ACTION_ID, NOTIFID) VALUES (?, ?)", actionId, notifId);
        return actionId;
    }

    /** An enabled rule of the type and category, with the action (if any) needed the number of times. */
    private static long rule(Connection con, int type, String category, Long actionId, int hits) throws Exception {
        // nanoTime gives each rule its own name, since setup makes several rules within one run.
        long id = insert(con, "INSERT INTO CorrRuleInfo (RULE_DISPLAY_NAME, IS_EDITABLE, IS_SYSTEMGENERATED, STATUS, TYPE, CATEGORY_ID) SELECT ?, TRUE, FALSE, 1, ?, CATEGORY_ID "
                + "FROM CorrRuleCategory WHERE DISPLAY_NAME = ? RETURNING RULE_ID", "rule " + System.nanoTime(), type, category);
        // With no action, only the rule row is made, as for the activity rule.
        if (actionId != null) {
            long configId = insert(con, "INSERT INTO CorrConfiguredActions (RULE_ID, ACTION_ID, CONFIG_ORDER) VALUES (?, ?, 0) RETURNING CONFIG_ID", id, actionId);
            // The action counts as met after hits matches within 300000 ms.
            execute(con, "INSERT INTO CorrActionDynamics (ACTION_CONFIG_ID, THRESHOLD_HITS, THRESHOLD_TIME) VALUES (?, ?, 300000)", configId, hits);
        }
        return id;
    }

    /**
     * Runs a single-value query on its own connection.
     */
    private static long count(String sql) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            return insert(con, sql);
        }
    }

    /** A record of the host as the collector hands it to the local listener. */
    private static void send(String message, String sourceIp) throws Exception {
        send(message, sourceIp, null);
    }

    /**
     * SOURCE_IP and USERNAME are packed only when given; every record carries this run's host name
     * and id and is sent as one datagram under the Unix type.
     */
    private static void send(String message, String sourceIp, String user) throws Exception {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put("HOSTNAME", HOST);
        fields.put("HOSTID", hostId);
        fields.put("TIME", NOW - 1000);
        if (sourceIp != null) {
            fields.put("SOURCE_IP", sourceIp);
        }
        if (user != null) {
            fields.put("USERNAME", user);
        }
        fields.put("MESSAGE", message);
        Serializer serializer = new Serializer();
        serializer.packParsedData("Unix", fields);
        byte[] data = serializer.getData();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddressHandler.getInetAddress("localhost"), sysPort));
        }
    }

    private static SearchHit find(String index, String field, String text) throws Exception {
        return find(index, QueryBuilders.matchPhraseQuery(field, text));
    }

    /**
     * Tries up to 80 times, 250 ms apart (about 20 s), flushing and refreshing before each search;
     * returns the first hit, or null.
     */
    private static SearchHit find(String index, QueryBuilder query) throws Exception {
        for (int i = 0; i < 80; i++) {
            LogIndexer.flush();
            Node.getClient().admin().indices().prepareRefresh().get();
            SearchHit[] hits = Node.getClient().prepareSearch(index).setQuery(query).get().getHits().getHits();
            if (hits.length > 0) {
                return hits[0];
            }
            Thread.sleep(250);
        }
        return null;
    }

    @Test
    public void alertOfARuleBecomesAnIncident() throws Exception {
        // The message matches the failed-logon profile; once its alert is indexed, the incident
        // table is polled for up to 10 s for exactly one incident under the rule's name.
        send("sshd failed password for vera", null);
        assertTrue(find("alerts_*", "MESSAGE", "vera") != null);
        long incidents = 0;
        for (int i = 0; i < 40 && incidents == 0; i++) {
            Thread.sleep(250);
            incidents = count("SELECT COUNT(*) FROM ADSIncidents WHERE INCIDENT_NAME = 'Failed logons incident " + NOW + "'");
        }
        assertEquals(1, incidents);
    }

    @Test
    public void repeatedMatchesOfACorrelationRuleAreDispatchedAsItsResult() throws Exception {
        // Two records meet the threshold of 2 set for corrRuleId, so a success history of that
        // rule is expected.
        send("sshd invalid user ann", null);
        send("sshd invalid user bea", null);
        assertTrue(find("corr_*", QueryBuilders.boolQuery().must(QueryBuilders.matchQuery("DOC_TYPE", "CorrRuleSuccessHistory"))
                .must(QueryBuilders.termQuery("RULE_ID", corrRuleId))) != null);
    }

    @Test
    public void sessionOfAUserRunsFromItsStartToItsEndInTheActivityHistory() throws Exception {
        // USERNAME is set on both records so the linked field pairs the start with the end.
        send("vpn tunnel up for cleo", null, "cleo");
        send("vpn tunnel down for cleo", null, "cleo");
        // an end that comes before its start is searchable waits for the engine's delayed handler (every 15 s)
        SearchHit history = null;
        // Up to three full searches, about 60 s, which covers several 15 s runs of the delayed
        // handler.
        for (int i = 0; i < 3 && history == null; i++) {
            history = find("corr_*", QueryBuilders.boolQuery().must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))
                    .must(QueryBuilders.termQuery("PROVIDER_ID", providerId)).must(QueryBuilders.existsQuery("HISTORY_END_TIME")));
        }
        assertTrue(history != null);
    }

    @Test
    public void sourceOfTheFeedFileIsFlagged() throws Exception {
        // Only the first record's source is listed in the feed file, so only its document is
        // expected to carry THREAT_SOURCE.
        send("connection from a listed address by walt", "10.66.77.88");
        send("connection from another address by xena", "192.0.2.10");
        assertEquals("10.66.77.88", find("logs_*", "MSGFIELD", "walt").getSourceAsMap().get("THREAT_SOURCE"));
        assertEquals(null, find("logs_*", "MSGFIELD", "xena").getSourceAsMap().get("THREAT_SOURCE"));
    }

    @Test
    public void recordOfTheProfilesDeviceIsForwarded() throws Exception {
        // A UDP profile in RFC 3164 form aimed at the receiver, with severity 6.
        JSONObject profile = new JSONObject().put("FORWARDER_NAME", "fwd-" + NOW).put("HOST", "127.0.0.1")
                .put("PORT", String.valueOf(receiver.getLocalPort())).put("TYPE", "UDP").put("protocol", "UDP").put("version", "RFC3164")
                .put("severity", "6").put("filterType", "all").put("FORWARDER_CLASS", "com.calvodex.ela.server.common.logforwarder.LogForwarder");
        LogForwardHandler.getInstance().setLogForwarderProfile(profile);
        // CONFIG_ID comes back as a string and is parsed to a Long.
        Long configId = Long.parseLong((String) LogForwardHandler.getInstance().getLogForwarderConfig("fwd-" + NOW).get("CONFIG_ID"));
        // Maps only this run's host to the profile.
        LogForwarderOperationHandler.HandleMappedCriteriaToForwarderProfile(configId, new Long[]{hostId}, new Long[0], new JSONObject(), "all", true, "fwd-" + NOW, false);
        try {
            send("session opened for yara", null);
            DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
            receiver.receive(packet);
            String forwarded = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // In RFC 3164 the priority is facility × 8 + severity, so "<6>" is facility 0 with
            // severity 6.
            assertTrue(forwarded, forwarded.startsWith("<6>") && forwarded.contains("session opened for yara"));
        } finally {
            // The profile is deleted even when the check fails, so records of later tests are not
            // forwarded.
            ForwarderProfileHandler.deleteProfile(configId);
        }
    }

    @Test
    public void recordOfAnAnalyticsProfileReachesItsQueue() throws Exception {
        // The message matches the analytics profile's expression, and the forwarded event is read
        // from the queue the HTTP server named.
        send("privilege granted to umar", null);
        javax.jms.Connection connection = new ActiveMQConnectionFactory("fwd", "fwd-pass", broker.getTransportConnectors().get(0).getConnectUri().toString()).createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Waits up to 20 s for a message on this run's queue.
            TextMessage message = (TextMessage) session.createConsumer(session.createQueue("fwd-" + NOW)).receive(20000);
            JSONObject event = new JSONArray(message.getText()).getJSONObject(0);
            // UNIQUE_IDS lists the matched profile ids, each followed by a comma; only the
            // analytics profile matches this record, so the value is its id and one comma.
            assertEquals(analyticsProfileId + ",", event.getString("UNIQUE_IDS"));
            assertTrue(event.toString(), event.getJSONObject("event").toString().contains("privilege granted to umar"));
        } finally {
            connection.close();
        }
    }

    @Test
    public void closedArchiveFileIsZippedAndRecorded() throws Exception {
        send("archived line for zane", null);
        assertTrue(find("logs_*", "MSGFIELD", "zane") != null);
        // what the buffer's flusher and the zip schedule do at their times
        Container.getBufferManager(1L).fileFlush(true);
        Container.getBufferManager(1L).createZip(true);
        long archives = 0;
        for (int i = 0; i < 40 && archives == 0; i++) {
            Thread.sleep(250);
            // Polls up to 10 s for exactly one archive row of the host.
            archives = count("SELECT COUNT(*) FROM SysArchivedFiles WHERE HOST_ID = " + hostId);
        }
        assertEquals(1, archives);
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement query = con.prepareStatement("SELECT FILE_NAME FROM SysArchivedFiles WHERE HOST_ID = ?")) {
            query.setLong(1, hostId);
            try (ResultSet rs = query.executeQuery()) {
                rs.next();
                // The recorded file name must point at a file that exists.
                assertTrue(new File(rs.getString(1)).isFile());
            }
        }
    }

    @Test
    public void deviceStatusChangedByAUserIsAudited() throws Exception {
        // The credential makes the change attributable to a user; it is cleared in finally so it
        // does not carry over to later calls on this thread.
        AuthUtil.setUserCredential(new Credential(1L, 1L, "admin", "EventLog Authentication", null, null, 1L, null, Locale.ENGLISH, null,
                Collections.<String>emptyList()));
        try {
            DeviceOperations.enableOrDisableDevice(new Long[]{hostId}, 0, Locale.ENGLISH, DeviceCategory.UNIX);
        } finally {
            AuthUtil.setUserCredential(null);
        }
        // The audit is found by the host's name and the disable operation; its USERNAME is
        // expected to be Administrator although the credential's login name is admin.
        SearchHit audit = find("techaudit_*", QueryBuilders.boolQuery().must(QueryBuilders.matchPhraseQuery("RESOURCE_NAME", HOST))
                .must(QueryBuilders.matchPhraseQuery("OPERATION", "AUDIT_DISABLE_HOST")));
        assertTrue(audit != null);
        assertEquals("Administrator", audit.getSourceAsMap().get("USERNAME"));
    }

    @Test
    public void healthBannersOfTheNotificationCentreAreListed() throws Exception {
        // Collects the names of all banners for user 1, separated by spaces, so one string can be
        // checked for both names.
        JSONArray banners = NotificationHandler.getAllNotifications(1L);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < banners.length(); i++) {
            names.append(banners.getJSONObject(i).getString("NOTIFICATION_NAME")).append(' ');
        }
        // no SMS server is configured and the server does not run as an installed service
        assertTrue(names.toString(), names.toString().contains("SMS_SERVER_NOTIFIER") && names.toString().contains("SERVICE_NOTIFIER"));
    }

    @Test
    public void scheduledAddressUpdateResolvesADevicesNameAgain() throws Exception {
        // FQDN is set to an address literal different from IPADDRESS, with refresh on; resolving
        // an address literal gives that same address, so the test expects IPADDRESS to become the
        // FQDN value.
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement update = con.prepareStatement("UPDATE ELANetworkNodeInfo SET FQDN = ?, IPADDRESS = ?, IS_REFRESHENABLED = TRUE"
                        + " WHERE NODE_INFO_ID = (SELECT NODE_INFO_ID FROM Hosts WHERE HOST_ID = ?)")) {
            update.setString(1, "10.11.12.14");
            update.setString(2, "10.11.12.13");
            update.setLong(3, hostId);
            update.executeUpdate();
        }
        new DeviceIPAddressUpdater().executeTask(null);
        String address = null;
        // Polls up to 40 × 250 ms = 10 s until the stored address matches.
        for (int i = 0; i < 40 && !"10.11.12.14".equals(address); i++) {
            Thread.sleep(250);
            try (Connection con = RelationalAPI.getInstance().getConnection();
                    PreparedStatement query = con.prepareStatement("SELECT IPADDRESS FROM ELANetworkNodeInfo WHERE NODE_INFO_ID = (SELECT NODE_INFO_ID FROM Hosts WHERE HOST_ID = ?)")) {
                query.setLong(1, hostId);
                try (ResultSet rs = query.executeQuery()) {
                    rs.next();
                    address = rs.getString(1);
                }
            }
        }
        assertEquals("10.11.12.14", address);
    }
}
