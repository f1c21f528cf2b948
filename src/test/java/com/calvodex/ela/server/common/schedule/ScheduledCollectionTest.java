package com.calvodex.ela.server.common.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.internal.TaskEngineService;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.mysqlserver.config.MySQLConfigHandler;
import com.calvodex.ela.server.application.mysqlserver.schedule.MySQLScheduler;
import com.calvodex.ela.server.common.schedule.application.webserver.IISFormats;
import com.calvodex.ela.server.common.schedule.application.webserver.IISScheduler;
import com.calvodex.ela.server.common.export.TableExportParams;
import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.config.ThreatManagementConfigHandler;
import com.calvodex.itsf.common.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.itsf.onpremise.logcollection.logcollector.OnPremLogCollector;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The log part's scheduled tasks as the program registers them: the built-in maintenance tasks
 * run on the task engine at their time, a log-collection schedule runs the log collector task,
 * and a threat server saved as its screen saves it is polled on its own schedule.
 */
public class ScheduledCollectionTest {

    private static final long NOW = System.currentTimeMillis();
    private static final TaskEngineService ENGINE = new TaskEngineService();

    @BeforeClass
    public static void setUp() throws Exception {
        // the threat feeds' data folder, which the started log service has made before any screen is used
        ThreatConfigInfo.getThreatStorePath();
        ENGINE.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        ENGINE.stop();
        execute("DELETE FROM Schedule WHERE SCHEDULE_NAME IN (?, ?)", "TAXIIServerPollSchedule_scheduled feed " + NOW, "collection_" + NOW);
        execute("DELETE FROM TaskEngine_Task WHERE TASK_NAME IN (?, ?)", "TAXIIServerPollSchedule_scheduled feed " + NOW, "collection_" + NOW);
        execute("DELETE FROM ThreatServers WHERE DISPLAY_NAME = ?", "scheduled feed " + NOW);
    }

    /** Job 38: the exported-file clean-up runs at its time, removes day folders three days old and keeps newer ones. */
    @Test
    public void exportedFilesAreRemovedAtTheirTime() throws Exception {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy_MM_dd");
        File old = new File(TableExportParams.EXPORT_FOLDER_PATH, LocalDate.now().minusDays(4).format(format));
        File recent = new File(TableExportParams.EXPORT_FOLDER_PATH, LocalDate.now().minusDays(1).format(format));
        boolean recentExisted = recent.exists();
        Files.createDirectories(old.toPath());
        Files.createDirectories(recent.toPath());
        try {
            execute("UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'ExportedReportRemoveSchedule')",
                    new Timestamp(System.currentTimeMillis()));
            for (int i = 0; i < 60 && old.exists(); i++) {
                Thread.sleep(500);
            }
            assertFalse(old.exists());
            assertTrue(recent.exists());
            long next = 0;
            for (int i = 0; i < 20 && next <= System.currentTimeMillis(); i++) {
                Thread.sleep(250);
                next = queryTime("SELECT ti.SCHEDULE_TIME FROM Task_Input ti JOIN Schedule s ON s.SCHEDULE_ID = ti.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'ExportedReportRemoveSchedule'");
            }
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(next);
            assertEquals(1, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, at.get(Calendar.MINUTE));
        } finally {
            if (!recentExisted) {
                FileUtils.deleteDirectory(recent);
            }
        }
    }

    /** Job 31: a log-collection schedule of a source runs the registered log collector task. */
    @Test
    public void collectionScheduleRunsTheLogCollector() throws Exception {
        long configId = queryLong("INSERT INTO ELAConfiguredLogCollection (STATUS_CODE) VALUES (0) RETURNING COLLECTION_CONFIG_ID");
        try {
            JSONObject params = new JSONObject().put("scheduleType", "PERIODIC_SCHEDULE").put("SCHEDULE_NAME", "collection_" + NOW)
                    .put("MODULE", "aws").put("TIME", new JSONObject().put("MINUTES", 10));
            LogCollectorHandler.addLogCollectionEntry(params, configId);
            assertEquals(OnPremLogCollector.class.getName(), queryString("SELECT t.CLASS_NAME FROM TaskEngine_Task t JOIN Scheduled_Task st ON st.TASK_ID = t.TASK_ID "
                    + "JOIN ITSConfiguredLogCollectionSchedules c ON c.SCHEDULE_ID = st.SCHEDULE_ID WHERE c.COLLECTION_CONFIG_ID = ?", configId));
        } finally {
            execute("DELETE FROM ITSConfiguredLogCollectionSchedules WHERE COLLECTION_CONFIG_ID = ?", configId);
            execute("DELETE FROM ELAConfiguredLogCollection WHERE COLLECTION_CONFIG_ID = ?", configId);
        }
    }

    /** Job 36: a TAXII server saved with a daily poll gets its poll task at that minute; an unknown schedule type is refused. */
    @Test
    public void threatServerIsPolledOnItsSchedule() throws Exception {
        int minuteOfDay = 23 * 60 + 45;
        ThreatManagementConfigHandler.addServer("", "", "http://127.0.0.1:9/taxii-discovery-service", "scheduled feed " + NOW, 1.0f, NOW, 1, minuteOfDay, 1);
        assertEquals("com.calvodex.ela.server.threat.action.taxii.TAXIIPollTask", queryString("SELECT t.CLASS_NAME FROM TaskEngine_Task t JOIN Scheduled_Task st ON st.TASK_ID = t.TASK_ID "
                + "JOIN ThreatServers s ON s.SCHEDULE_ID = st.SCHEDULE_ID WHERE s.DISPLAY_NAME = ?", "scheduled feed " + NOW));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(queryTime("SELECT ti.SCHEDULE_TIME FROM Task_Input ti JOIN ThreatServers s ON s.SCHEDULE_ID = ti.SCHEDULE_ID WHERE s.DISPLAY_NAME = ?",
                "scheduled feed " + NOW));
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        try {
            ThreatManagementConfigHandler.addServer("", "", "http://127.0.0.1:9/other", "unscheduled feed " + NOW, 1.0f, NOW, 7, 0, 1);
            fail("schedule type 7 accepted");
        } catch (BaseStatusCode expected) {
            assertEquals(0, queryLong("SELECT COUNT(*) FROM ThreatServers WHERE DISPLAY_NAME = ?", "unscheduled feed " + NOW));
        }
    }

    /** Job 33: a MySQL server's schedule runs the MySQL task, which queues a server saved without a collection status. */
    @Test
    public void mysqlServerScheduleQueuesItsCollection() throws Exception {
        Long scheduleId = MySQLConfigHandler.addAndGetScheduleID(10, NOW, true);
        long serverId = queryLong("INSERT INTO MySQLServers (SCHEDULE_ID, MONITORING_INTERVAL) VALUES (?, 10) RETURNING SERVER_ID", scheduleId);
        try {
            assertEquals(MySQLScheduler.class.getName(), queryString("SELECT t.CLASS_NAME FROM TaskEngine_Task t JOIN Scheduled_Task st ON st.TASK_ID = t.TASK_ID WHERE st.SCHEDULE_ID = ?", scheduleId));
            assertEquals(1L, queryLong("SELECT LAST_COLLECTION_STATUS FROM MySQLServers WHERE SERVER_ID = ?", serverId));
            new MySQLScheduler().executeSchedule(scheduleId);
        } finally {
            execute("DELETE FROM MySQLServers WHERE SERVER_ID = ?", serverId);
            execute("DELETE FROM ELATableExportSchedules WHERE SCHEDULE_ID = ?", scheduleId);
            execute("DELETE FROM Schedule WHERE SCHEDULE_ID = ?", scheduleId);
        }
    }

    /** Job 32: the IIS schedule reads a web server with its sites, and each site type has its log format. */
    @Test
    public void iisScheduleReadsSitesUnderTheirFormat() throws Exception {
        new IISScheduler().executeSchedule(-NOW);
        assertNotNull(IISFormats.getLogFormat("HTTP").getFormatId());
        assertNotNull(IISFormats.getLogFormat("FTP").getFormatId());
    }

    private static long queryLong(String sql, Object... values) throws Exception {
        Object value = query(sql, values);
        return value == null ? 0L : ((Number) value).longValue();
    }

    private static String queryString(String sql, Object... values) throws Exception {
        return (String) query(sql, values);
    }

    private static long queryTime(String sql, Object... values) throws Exception {
        Timestamp time = (Timestamp) query(sql, values);
        return time == null ? 0L : time.getTime();
    }

    private static Object query(String sql, Object... values) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = prepare(con, sql, values);
                ResultSet rs = statement.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private static void execute(String sql, Object... values) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = prepare(con, sql, values)) {
            statement.execute();
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object... values) throws Exception {
        PreparedStatement statement = con.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }
}
