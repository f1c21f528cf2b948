/*
 * Runs a report schedule from end to end against the real database, a test search index node and a
 * started task engine. setUp indexes two log records and seeds a report chain (module, category,
 * group, type, report, user delegation and field columns) under one name stamped with the time. It
 * then starts the engine. Schedules are created through the same handler the web form calls and
 * are linked to reports through the data adapter. The first test waits for the run's history row
 * and reads the zipped output. The second checks which reports a schedule keeps and which task
 * classes may be scheduled.
 */
package com.calvodex.ads.fw.onpremise.reports.schedule.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.taskengine.internal.TaskEngineService;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.onpremise.export.schedule.ClientTableExportScheduleHandler;
import com.calvodex.ads.fw.onpremise.export.schedule.ExportScheduleUtil;
import com.calvodex.ela.server.adsreports.adapter.ELAReportScheduleDataAdapter;
import com.calvodex.ela.server.adsreports.transformer.TableReport;
import com.calvodex.ela.server.alert.schedule.AlertDailyScheduleTask;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.settings.client.ProductConfigurationManager;
import com.zoho.za.dae.elastic.TestNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A report schedule saved as the web client saves one runs on the task engine at its time and
 * leaves the report's file, with the records its criteria select, in the schedule's folder.
 */
public class ReportsScheduleTaskTest {

    /**
     * One timestamp taken at class load sets both the record times and a name unique to this run,
     * so rows left by earlier runs don't collide and tearDown can find its own rows by NAME.
     */
    private static final long NOW = System.currentTimeMillis();
    private static final String NAME = "rst" + NOW;
    private static final TaskEngineService ENGINE = new TaskEngineService();
    private static long userId;
    private static long reportId;
    /**
     * Collects every export id that createSchedule makes, so tearDown can delete them all,
     * including the schedule set an hour ahead that never runs.
     */
    private static final JSONArray SCHEDULES = new JSONArray();

    @BeforeClass
    public static void setUp() throws Exception {
        // The admin login's user id owns every schedule and every delegated report in this class.
        userId = queryLong("SELECT l.USER_ID FROM AaaLogin l WHERE l.NAME = 'admin'");
        ServerDetailsBean.getInstance();
        // Copies two product settings into system properties before any export code runs.
        for (Map.Entry<String, String> setting : ProductConfigurationManager.getProductConfigurations(new String[] {"EC_pdfDirect", "EC_pdfReport"}).entrySet()) {
            System.setProperty(setting.getKey(), setting.getValue());
        }
        // Exports go to a fresh temporary folder; the test later finds the file through the
        // download path stored in the history row.
        System.setProperty("ReportExportPath", Files.createTempDirectory("reports").toString());
        TestNode.start();
        // Both records lie a few minutes before NOW, inside the last-hour window the schedule asks
        // for; only the first has HOSTNAME web01.
        LogIndexingAPI.getInstance().indexRecord(record(NOW - 180000, 5, "web01", "user alice failed logon"));
        LogIndexingAPI.getInstance().indexRecord(record(NOW - 170000, 6, "db01", "user bob logged on"));
        // Refreshing makes the indexed records searchable before the engine runs any report.
        TestNode.refresh();

        // Each INSERT ... RETURNING gives back the new key through queryLong, and the next level's
        // row points to that key.
        long module = queryLong("INSERT INTO FwReportsModules (MODULE_NAME) VALUES ('" + NAME + "') RETURNING MODULE_ID");
        long category = queryLong("INSERT INTO FwReportsCategories (CATEGORY_NAME, MODULE_ID) VALUES ('" + NAME + "', " + module + ") RETURNING CATEGORY_ID");
        long group = queryLong("INSERT INTO FwReportsGroups (GROUP_NAME, CATEGORY_ID) VALUES ('" + NAME + "', " + category + ") RETURNING GROUP_ID");
        long type = queryLong("INSERT INTO FwReportsTypes (REPORT_TYPE, HANDLER_CLASS, HAS_VIEWS) VALUES ('" + NAME + "', '" + TableReport.class.getName()
                + "', FALSE) RETURNING REPORT_TYPE_ID");
        // The report's criteria match on HOSTNAME web01, so the first record should appear in the
        // output and the second should not.
        String criteria = new JSONObject().put("key", "HOSTNAME").put("condi", 1).put("value", "web01").toString();
        reportId = queryLong("INSERT INTO FwReports (REPORT_NAME, GROUP_ID, REPORT_TYPE_ID, CRITERIA, IS_ENABLED) VALUES ('" + NAME + "', " + group + ", " + type
                + ", '" + criteria + "', TRUE) RETURNING REPORT_ID");
        // Delegates the report to the admin user; the second test depends on a report without this
        // row being left out of a schedule.
        execute("INSERT INTO FwReportsVsUsers (REPORT_ID, USER_ID, IS_ENABLED) VALUES (" + reportId + ", " + userId + ", TRUE)");
        int priority = 1;
        for (String field : new String[] {"HOSTNAME", "MSGFIELD"}) {
            // ON CONFLICT keeps a field row that already exists, so reruns don't fail on the
            // unique name.
            execute("INSERT INTO ADSFields (NAME, DISPLAY_NAME) VALUES ('" + field + "', '" + field + "') ON CONFLICT (NAME) DO NOTHING");
            // The post-increment gives HOSTNAME priority 1 and MSGFIELD priority 2.
            execute("INSERT INTO FwReportsVsADSFields (REPORT_ID, FIELD_ID, DISPLAY_NAME, PRIORITY) SELECT " + reportId + ", FIELD_ID, NAME, " + priority++
                    + " FROM ADSFields WHERE NAME = '" + field + "'");
        }
        // The engine starts last, once everything a run reads is in place.
        ENGINE.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The engine stops first, so no run is in progress while its schedules and rows are
        // deleted.
        ENGINE.stop();
        TestNode.stop();
        // Deletes every schedule collected in SCHEDULES, whether it ran or not.
        ExportScheduleUtil.deleteExportSchedule(SCHEDULES);
        execute("DELETE FROM FwReportsCategories WHERE CATEGORY_NAME = '" + NAME + "'");
        execute("DELETE FROM FwReportsModules WHERE MODULE_NAME = '" + NAME + "'");
        execute("DELETE FROM FwReportsTypes WHERE REPORT_TYPE = '" + NAME + "'");
    }

    /**
     * Builds one log record carrying the fields the report's columns and criteria use; HOSTTYPE is
     * the same for every record.
     */
    private static JSONObject record(long time, long hostId, String host, String message) {
        return new JSONObject().put("TIME", time).put("HOSTID", hostId).put("HOSTNAME", host).put("HOSTTYPE", "linux").put("MSGFIELD", message);
    }

    /** The request of the web client's schedule form for the report, run once at the given time. */
    private static JSONObject scheduleRequest(String name, long at) {
        return new JSONObject().put("OPERATION", "CREATE").put("SCHEDULE_DISPLAY_NAME", name).put("SCHEDULE_CLASS", ReportsScheduleTask.class.getName())
                .put("TABLE_NAME", "ADS_SCHEDULED_REPORTS_TABLE").put("FREQUENCY", ExportScheduleUtil.Frequency.ONCE.ordinal())
                .put("TIME", new JSONObject().put("SCHEDULE_AT", at).put("TYPE", ExportScheduleUtil.TimeType.LAST_HOUR.ordinal()))
                .put("FORMAT", "csv").put("EMAIL_ADDRESS", "admin@localhost").put("EMAIL_SUBJECT", "Scheduled report");
    }

    /**
     * Creates a schedule the way the form does, links it to the given report ids and to empty
     * group and element selections, and returns its export id after adding it to SCHEDULES.
     */
    private static long createSchedule(String name, long at, long... reports) throws Exception {
        ResponseBuilder response = new ResponseBuilder();
        ClientTableExportScheduleHandler.addOrUpdateSchedule(userId, scheduleRequest(name, at), Locale.ENGLISH, response);
        // The handler writes JSON into the ResponseBuilder; the new schedule's id sits under
        // response.EXPORT_ID.
        long exportId = new JSONObject(response.getResponse()).getJSONObject("response").getLong("EXPORT_ID");
        SCHEDULES.put(exportId);
        ELAReportScheduleDataAdapter adapter = new ELAReportScheduleDataAdapter();
        JSONArray selected = new JSONArray();
        for (long report : reports) {
            selected.put(report);
        }
        adapter.saveReportsMapping(exportId, new JSONObject().put("selectedReports", selected), userId);
        adapter.saveGroupElementsMapping(exportId, new JSONObject().put("selectedGroups", new JSONArray()).put("selectedElements", new JSONArray()));
        return exportId;
    }

    /**
     * Polls the history table every 100 ms for up to 300 tries, about 30 seconds, and returns the
     * first row's download path, or null if the run leaves none in that time.
     */
    private static String awaitHistory(long exportId) throws Exception {
        for (int i = 0; i < 300; i++) {
            try (Connection con = RelationalAPI.getInstance().getConnection();
                    PreparedStatement read = con.prepareStatement("SELECT DOWNLOAD_PATH FROM ExportScheduleHistory WHERE EXPORT_ID = ?")) {
                read.setLong(1, exportId);
                try (ResultSet rs = read.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString(1);
                    }
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void scheduledReportRunsAtItsTimeAndLeavesItsRecordsInTheFile() throws Exception {
        // Set 1.5 seconds ahead so the engine, already running, picks it up well within the 30
        // seconds that awaitHistory waits.
        long exportId = createSchedule(NAME, System.currentTimeMillis() + 1500, reportId);
        String path = awaitHistory(exportId);
        assertNotNull("no file of the run was recorded", path);
        StringBuilder content = new StringBuilder();
        // The export is a zip; the text of all its entries is joined, so the checks hold however
        // the content is split into entries.
        try (ZipFile zip = new ZipFile(path)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                content.append(IOUtils.toString(zip.getInputStream(entries.nextElement()), StandardCharsets.UTF_8));
            }
        }
        assertTrue(content.toString(), content.toString().contains("user alice failed logon"));
        // The second record's text must be absent, because its host fails the criteria.
        assertFalse(content.toString(), content.toString().contains("bob"));
    }

    @Test
    public void onlyReportsDelegatedToTheUserAndOnlyExportTasksAreScheduled() throws Exception {
        long group = queryLong("SELECT GROUP_ID FROM FwReports WHERE REPORT_ID = " + reportId);
        // A second enabled report in the same group, with no delegation row for the user.
        long other = queryLong("INSERT INTO FwReports (REPORT_NAME, GROUP_ID, IS_ENABLED) VALUES ('" + NAME + "_other', " + group + ", TRUE) RETURNING REPORT_ID");
        // One hour ahead, so this schedule doesn't run during the test; both reports are selected.
        long exportId = createSchedule(NAME + "_later", System.currentTimeMillis() + 3600000L, other, reportId);
        // Only the delegated report is kept, even though both were selected.
        assertEquals(Collections.singletonList(reportId), ReportsScheduleTask.getReportIds(exportId));

        // The same form request, except that it names an alert task class in place of
        // ReportsScheduleTask.
        JSONObject request = scheduleRequest(NAME + "_alert", System.currentTimeMillis() + 3600000L).put("SCHEDULE_CLASS", AlertDailyScheduleTask.class.getName());
        try {
            ClientTableExportScheduleHandler.addOrUpdateSchedule(userId, request, Locale.ENGLISH, new ResponseBuilder());
            fail("a schedule of a task that exports nothing was saved");
        } catch (BaseStatusCode refused) {
            assertEquals(7427L, refused.getOrgStatusCode());
        }
    }

    /**
     * Runs any statement that yields a result set, including INSERT ... RETURNING, and reads the
     * first column of the first row; it expects at least one row.
     */
    private static long queryLong(String sql) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = con.prepareStatement(sql);
                ResultSet rs = statement.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static void execute(String sql) throws Exception {
        RelationalAPI.getInstance().execute(sql);
    }
}
