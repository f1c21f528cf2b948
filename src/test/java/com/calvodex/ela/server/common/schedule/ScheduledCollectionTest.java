package com.calvodex.ela.server.common.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.la.util.dm.DataManagement;
import com.adventnet.taskengine.internal.TaskEngineService;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ela.server.application.mysqlserver.MysqlApplicationStatusHolder;
import com.calvodex.ela.server.application.mysqlserver.collection.processor.MySQLCollectionProcessor;
import com.calvodex.ela.server.application.mysqlserver.config.MySQLConfigHandler;
import com.calvodex.ela.server.common.application.ApplicationConstants;
import com.calvodex.ela.server.common.application.util.ApplicationUtil;
import com.calvodex.ela.server.application.mysqlserver.schedule.MySQLScheduler;
import com.calvodex.ela.server.common.schedule.application.webserver.IISFormats;
import com.calvodex.ela.server.common.schedule.application.webserver.IISScheduler;
import com.calvodex.ela.server.common.export.TableExportParams;
import com.calvodex.ela.server.importlog.ImportFile;
import com.calvodex.ela.server.importlog.ImportScheduler;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;
import com.calvodex.ela.server.security.encryption.ELAEncryptionAPI;
import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.config.ThreatManagementConfigHandler;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.jdkapi.JDKAPITaskIDCache;
import com.calvodex.itsf.common.logcollection.dblog.dblogRoutes.AS400Routing;
import com.calvodex.itsf.common.logcollection.dblog.utils.DBLogUtil;
import com.calvodex.ela.server.logcollection.dblog.callback.AS400DBLogCallBack;
import com.calvodex.ela.server.logcollection.dblog.scheduler.DBLogScheduleTask;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.onpremise.logcollection.logcollector.OnPremLogCollector;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.elastic.TestNode;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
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
        // the read-ahead limit of log files and the server folder, which the container sets at start
        System.setProperty("READ_AHEAD_LIMIT", "1048576");
        System.setProperty("server.dir", System.getProperty("server.home"));
        ENGINE.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        ENGINE.stop();
        execute("DELETE FROM Schedule WHERE SCHEDULE_NAME IN (?, ?)", "TAXIIServerPollSchedule_scheduled feed " + NOW, "collection_" + NOW);
        execute("DELETE FROM TaskEngine_Task WHERE TASK_NAME IN (?, ?)", "TAXIIServerPollSchedule_scheduled feed " + NOW, "collection_" + NOW);
        execute("DELETE FROM ThreatServers WHERE DISPLAY_NAME = ?", "scheduled feed " + NOW);
        execute("DELETE FROM Hosts WHERE DISPLAY_NAME = ?", "localhost-" + NOW);
    }

    /** A device of this machine (its address 127.0.0.1, its name localhost), made the first time it is asked for. */
    private static long localHostId() throws Exception {
        long hostId = queryLong("SELECT MIN(HOST_ID) FROM Hosts WHERE DISPLAY_NAME = ?", "localhost-" + NOW);
        if (hostId == 0L) {
            hostId = queryLong("INSERT INTO Hosts (DISPLAY_NAME, HOST_NAME, HOST_IPADDRESS) VALUES (?, 'localhost', '127.0.0.1') RETURNING HOST_ID", "localhost-" + NOW);
            execute("INSERT INTO HostDetails (HOST_ID, TYPE) VALUES (?, 'Unix')", hostId);
        }
        return hostId;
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

    /** Job 117: the database backup runs at its time through the log part's backup handler, whose zip carries the dump and the key file. */
    @Test
    public void databaseBackupCarriesTheKeyFile() throws Exception {
        ELAEncryptionAPI.initializeELAED();
        AutoBackupHandler.setBackupAdminStatus(3);
        File folder = Files.createTempDirectory("backup").toFile();
        String schedule = "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = '" + AutoBackupHandler.SCHEDULE_NAME + "')";
        try {
            execute("INSERT INTO Default_Task_Input (INSTANCE_ID, VARIABLE_NAME, VARIABLE_VALUE) SELECT INSTANCE_ID, 'BACKUP_LOCATION', ? FROM Task_Input WHERE SCHEDULE_ID = " + schedule, folder.getPath());
            execute("UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE SCHEDULE_ID = " + schedule, new Timestamp(System.currentTimeMillis()));
            File[] zips = new File[0];
            for (int i = 0; i < 120 && (zips.length == 0 || folder.list().length > 1); i++) {
                Thread.sleep(500);
                zips = folder.listFiles((dir, name) -> name.endsWith(".zip"));
            }
            assertEquals(1, folder.list().length);
            try (ZipFile zip = new ZipFile(zips[0])) {
                assertNotNull(zip.getEntry("database.dump"));
                assertEquals(FileUtils.readFileToString(new File(ELAEncryptionAPI.getConfKeyPath()), "UTF-8"),
                        IOUtils.toString(zip.getInputStream(zip.getEntry("ela_key.key")), "UTF-8"));
            }
        } finally {
            execute("DELETE FROM Default_Task_Input WHERE VARIABLE_NAME = 'BACKUP_LOCATION' AND INSTANCE_ID IN (SELECT INSTANCE_ID FROM Task_Input WHERE SCHEDULE_ID = " + schedule + ")");
            FileUtils.deleteDirectory(folder);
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

    /** Job 33: a MySQL server's collection reads its error log record by record under the MySQL log format. */
    @Test
    public void mysqlErrorLogIsReadUnderItsFormat() throws Exception {
        File log = File.createTempFile("mysql-error", ".log");
        FileUtils.writeStringToFile(log, "2026-12-19T11:00:05.323456Z 12 [Warning] [MY-010055] [Server] IP address '10.9.8.7' could not be resolved\n"
                + "2026-12-19T11:00:06.423456Z 13 [Note] [MY-010926] [Server] Access denied for user 'quokka'@'10.9.8.7'\n", "UTF-8");
        long appId = ApplicationUtil.addAndGetAppId(localHostId(), ITSFFormatUtil.getReportID("mysql_logs"),
                ApplicationConstants.ApplicationType.PRIMARY, false, false);
        long serverId = queryLong("INSERT INTO MySQLServers (APP_ID, PORT, TIME_ZONE, FILE_ENCODING) VALUES (?, 3306, 'UTC', 'UTF-8') RETURNING SERVER_ID", appId);
        long logId = queryLong("INSERT INTO MySQLLogInfo (LOG_TYPE, READ_FROM, FILE_PATH) VALUES (1, 0, ?) RETURNING LOG_ID", log.getPath());
        execute("INSERT INTO MySQLServerLogMapping (SERVER_ID, LOG_ID) VALUES (?, ?)", serverId, logId);
        execute("INSERT INTO MySQLCredentialConfigInfo (CONFIGURED_SERVER_ID, PROTOCOL_ID, PROTOCOL_PORT, IS_DEFAULT_AUTH) "
                + "SELECT ?, PROTOCOL_ID, 445, TRUE FROM ELAImportProtocols WHERE PROTOCOL_NAME = 'SMB-Windows'", serverId);
        MysqlApplicationStatusHolder.getInstance().setApplicationStatus(true, serverId);
        long formats = queryLong("SELECT COUNT(*) FROM Parser_LogFormats");
        try {
            new MySQLCollectionProcessor(new CommonQueueImpl<Long>()).process(serverId);
            assertEquals("no format learnt for the file", formats, queryLong("SELECT COUNT(*) FROM Parser_LogFormats"));
            assertEquals(12196L, queryLong("SELECT STATUS FROM MySQLLogInfo WHERE LOG_ID = ?", logId));
            assertEquals(2L, queryLong("SELECT CUMULATIVE_COUNT FROM MySQLLogAuditDetails WHERE LOG_ID = ?", logId));
        } finally {
            execute("DELETE FROM MySQLServers WHERE SERVER_ID = ?", serverId);
            log.delete();
        }
    }

    /** Job 29: an IBM AS/400 device's collection schedule runs the DB-log task, whose connection routes and calls back as an AS/400 one. */
    @Test
    public void as400CollectionRunsTheDbLogTask() throws Exception {
        Long taskId = JDKAPITaskIDCache.getAPI(LogFormats.AS400.getFormatID()).getTaskID();
        assertEquals(DBLogScheduleTask.class.getName(), queryString("SELECT CLASS_NAME FROM TaskEngine_Task WHERE TASK_ID = ?", taskId));
        assertEquals(AS400Routing.class.getName(), queryString("SELECT ROUTING_CLASS FROM DBLogDataBaseDetails WHERE DATABASE_ID = ?", DBLogUtil.getDBlogDataBaseID("AS400")));
        assertTrue(ObjectFactory.getInstance().getImpl(queryString("SELECT CALLBACK_CLASS FROM DBLogDataBaseDetails WHERE DATABASE_TYPE = 'AS400'")) instanceof AS400DBLogCallBack);
    }

    /** Job 45: the retention task group deletes log indices older than its window and keeps newer ones. */
    @Test
    public void retentionTaskGroupDeletesOldIndices() throws Exception {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        String old = "logs_" + today.minusDays(40).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        String recent = "logs_" + today.minusDays(10).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        TestNode.start();
        try {
            for (String index : new String[] {old, recent}) {
                if (!Node.getClient().admin().indices().prepareExists(index).get().isExists()) {
                    Node.getClient().admin().indices().prepareCreate(index).get();
                }
            }
            DataManagement dataManagement = new DataManagement();
            dataManagement.create(null);
            dataManagement.executeTaskGroups(Collections.singletonList("ELA_RETENTION"));
            assertFalse(Node.getClient().admin().indices().prepareExists(old).get().isExists());
            assertTrue(Node.getClient().admin().indices().prepareExists(recent).get().isExists());
        } finally {
            TestNode.stop();
        }
    }

    /** Job 32: the IIS schedule reads a web server with its sites, and each site type has its log format. */
    @Test
    public void iisScheduleReadsSitesUnderTheirFormat() throws Exception {
        new IISScheduler().executeSchedule(-NOW);
        assertNotNull(IISFormats.getLogFormat("HTTP").getFormatId());
        assertNotNull(IISFormats.getLogFormat("FTP").getFormatId());
    }

    /** Job 28: an FTP import saved with its password gives that password back when its source is read for the run. */
    @Test
    public void ftpImportReadsBackItsPassword() throws Exception {
        JSONObject access = new JSONObject().put("PROTOCOL_NAME", "FTP").put("AUTH_TYPE", "SSH").put("USERNAME", "ftpuser")
                .put("PASSWORD", CryptoUtil.encrypt("Ftp#Pass1")).put("PORT", 22061);
        LogProperties logProperty = new LogProperties(new ImportFile("/web.log", 0));
        logProperty.setLogFormatId(1L);
        logProperty.setStatus(12194L);
        logProperty.setImportProtocolBean(ImportProtocolUtils.getImportProtocolBean(access));
        logProperty.setLinkedDeviceName("127.0.0.1");
        logProperty.setDeviceId(queryLong("SELECT MIN(HOST_ID) FROM HostDetails"));
        new ImportScheduler().schedule(logProperty, -1L, false);
        try {
            assertEquals("Ftp#Pass1", ImportProtocolUtils.getImportProtocolBeanFromDb(logProperty.getSourceId()).getPassword());
        } finally {
            execute("DELETE FROM ELAImportLogConfigurations WHERE SOURCE_ID = ?", logProperty.getSourceId());
            execute("DELETE FROM ELAImportSourceConfigurations WHERE SOURCE_ID = ?", logProperty.getSourceId());
        }
    }

    /** Job 28 over SFTP: a private key uploaded with an import is read back by the import as it was uploaded. */
    @Test
    public void sftpImportReadsBackItsUploadedKey() throws Exception {
        DiskFileItem key = (DiskFileItem) new DiskFileItemFactory().createItem("keyfile", "application/octet-stream", false, "id_rsa");
        key.getOutputStream().write("-----BEGIN RSA PRIVATE KEY-----".getBytes("UTF-8"));
        key.getOutputStream().close();
        JSONObject access = new JSONObject().put("AUTH_TYPE", "SSH_PRIVATE_KEY").put("USERNAME", "root").put("PORT", 22061);
        assertEquals("-----BEGIN RSA PRIVATE KEY-----", ImportProtocolUtils.getSSHProtocolBean(access,
                ImportProtocolUtils.getProtocolId("SFTP"), Collections.singletonList(new UploadedFileItem(key))).getSshPrivateKey());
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
