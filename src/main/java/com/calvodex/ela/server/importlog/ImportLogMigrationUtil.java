/*
 * Migrates import-log records from the older ImportedAppLogs and ImportedLogs tables into the
 * current import model. Each old row becomes a LogProperties object carrying an ImportFile, a
 * protocol bean, a status and an optional schedule; it is handed to ImportScheduler.schedule and
 * then recorded as an ELAImportLogAudit row by addAuditDetails. migrateLogFileImports drives the
 * whole run: it rewrites application FGROUP values and the mssql format name first, converts the
 * application-log imports, advances the FormatFields sequence and finally calls
 * migrateEvtFileImports. The other public helpers map format names to handles, point
 * FormatToReportMapping rows at a format id, and fill FORMAT_LOCALE_MAP_ID on import log
 * configurations. Both conversion loops catch exceptions per row, so one bad record does not stop
 * the rows after it.
 */
package com.calvodex.ela.server.importlog;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ela.server.application.webserver.iis.config.IISConfigHandler;
import com.calvodex.ela.server.common.application.util.ApplicationUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternDetailsBean;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

@SuppressWarnings("java:S1192")
public class ImportLogMigrationUtil {
    /**
     * Used only by updateMssqlServerLogFormat and addNewFormat. Every other read and write in this
     * class goes through the static DataAccess calls, apart from the
     * PersistenceDBUtil.getPersistence() read in importMigrationIssueHandling.
     */
    private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();
    private static final Logger LOGGER = Logger.getLogger(ImportLogMigrationUtil.class.getName());
    /**
     * Filled once by the static block below and read only by getUVHFromFormatName. Keys are
     * lower-case format names; values are "Table:COLUMN:value" strings.
     */
    private static Map<String, String> formatNameUvhMap = new HashMap<>();

    static {
        // Each entry pairs a format name with a fixed FormatDetails FORMATID handle. Any name not
        // listed here has no entry, so a lookup for it returns null.
        formatNameUvhMap.put("apache_logs", "FormatDetails:FORMATID:150");
        formatNameUvhMap.put("cisco_archive", "FormatDetails:FORMATID:160");
        formatNameUvhMap.put("csv_file", "FormatDetails:FORMATID:170");
        formatNameUvhMap.put("dhcp_linux", "FormatDetails:FORMATID:180");
        formatNameUvhMap.put("dhcp_windows", "FormatDetails:FORMATID:190");
        formatNameUvhMap.put("eventlog_serverout", "FormatDetails:FORMATID:200");
        formatNameUvhMap.put("ibm_as400", "FormatDetails:FORMATID:210");
        formatNameUvhMap.put("ibm_maximo", "FormatDetails:FORMATID:220");
        formatNameUvhMap.put("iis_w3cftp", "FormatDetails:FORMATID:230");
        formatNameUvhMap.put("iis_w3cweb", "FormatDetails:FORMATID:240");
        formatNameUvhMap.put("mssql_server_log", "FormatDetails:FORMATID:250");
        formatNameUvhMap.put("sys_archive", "FormatDetails:FORMATID:260");
        formatNameUvhMap.put("syslog", "FormatDetails:FORMATID:270");
        formatNameUvhMap.put("win_archive", "FormatDetails:FORMATID:280");
    }

    /**
     * Writes one audit row per migrated import, in its own DataObject that is added at once.
     * START_TIME is derived backwards from the end time: a lastImport of 1,000,000 ms and a
     * timeTaken of 4,000 ms give START_TIME 996,000. Callers must have set these values on
     * logProperty beforehand, and they do so just before calling this method.
     */
    public static void addAuditDetails(LogProperties logProperty) throws DataAccessException {
        Row row = new Row("ELAImportLogAudit");
        row.set("SOURCE_ID", logProperty.getSourceId());
        row.set("FILE_NAME", logProperty.getFileName());
        row.set("MATCHED_FORMAT_ID", logProperty.getLogFormatId());
        row.set("START_TIME", logProperty.getLastImport() - logProperty.getTimeTaken());
        row.set("END_TIME", logProperty.getLastImport());
        row.set("LOG_START_TIME", logProperty.getLogStartsTime());
        row.set("LOG_END_TIME", logProperty.getLogEndsTime());
        // Both line counters get the same record count taken from the old table.
        row.set("NO_OF_LINE_READ", logProperty.getLineCount());
        row.set("CURRENT_LINE_READ", logProperty.getLineCount());
        row.set("RECORD_MARKER", logProperty.getRecordMarker());
        row.set("STATUS", logProperty.getStatus());
        row.set("TIME_TAKEN", logProperty.getTimeTaken());
        row.set("CONTENT_SIZE", logProperty.getSize());
        row.set("HEADER_FIELDS", logProperty.getHeaderLine());

        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    /**
     * Resets the sequence generator behind tableName.columnName so new ids start after the highest
     * existing value. It reads the generator name from table metadata, loads every row of the
     * table and sorts them with the largest value first. It then stores that largest value plus
     * one as CURRENTBATCHEND in SeqGenState. For example, a highest FIELDID of 5120 stores 5121.
     * Any exception, including one from an empty table, is logged and swallowed.
     */
    private static void updateSeqNumber(final String tableName, final String columnName) {
        try {
            LOGGER.info("updating CURRENTBATCHEND for table : "+tableName);
            String seqGenName = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getUniqueValueGeneration().getGeneratorName();
            LOGGER.info("sequence name : "+seqGenName);
            // false asks for descending order, so the first value read afterwards is the largest
            // one.
            SortColumn sortColumn = new SortColumn(Column.getColumn(tableName,columnName), false);
            DataObject dataObject = DataAccess.get(tableName, (Criteria) null);
            dataObject.sortRows(tableName, new SortColumn[]{sortColumn});
            Long newSeqNum = (Long) dataObject.getFirstValue(tableName, columnName);
            newSeqNum = newSeqNum + 1L;
            LOGGER.info("new CURRENTBATCHEND for table : "+tableName+" is : "+newSeqNum.toString());
            // Selects the SeqGenState row that belongs to this generator name.
            Criteria criteria = new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), seqGenName, 0);
            dataObject = DataAccess.get("SeqGenState", criteria);
            // If the generator has no state row yet, one is inserted; otherwise the existing first
            // row is updated in place.
            if(dataObject.isEmpty()) {
                Row row = new Row("SeqGenState");
                row.set("SEQNAME", seqGenName);
                row.set("CURRENTBATCHEND", newSeqNum);
                dataObject.addRow(row);
                DataAccess.add(dataObject);
            } else {
                Row row = dataObject.getFirstRow("SeqGenState");
                row.set("CURRENTBATCHEND", newSeqNum);
                dataObject.updateRow(row);
                DataAccess.update(dataObject);
            }
        } catch (Exception e){
            LOGGER.info("Exception occured while updating CURRENTBATCHEND for table : "+tableName);
            e.printStackTrace();
        }
    }

    /**
     * Entry point for the migration. handleAppFgroupChanges and updateMssqlServerLogFormat run
     * before the old rows are read, so the joined FormatDetails data already carries the renamed
     * mssql format. failedcount counts rows whose conversion threw, and it is logged once at the
     * end. The sequence update and migrateEvtFileImports run even if the outer query itself
     * failed.
     */
    public static void migrateLogFileImports() {
        long failedcount = 0;
        handleAppFgroupChanges();
        try {
            updateMssqlServerLogFormat(); // MSSQL format issue
            // Parses the text IMPORTED_TIME column into epoch milliseconds. Text that does not fit
            // this pattern throws, and that row is counted as failed.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            String oldImportLogTable_ImportedAppLogs = "ImportedAppLogs";
            // ImportedAppLogs --> AppResources HOSTID --> FormatDetails
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(oldImportLogTable_ImportedAppLogs));
            // The two joins tie each old import row to its application by APPID and each
            // application to its format by FORMATID. All columns of the three tables are fetched,
            // so the lookups inside the loop read this DataObject rather than querying again.
            selectQuery.addJoin(new Join(oldImportLogTable_ImportedAppLogs,"AppResources", new String[]{"APPID"}, new String[]{"APPID"}, 2));
            selectQuery.addJoin(new Join("AppResources","FormatDetails", new String[]{"FORMATID"}, new String[]{"FORMATID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn(oldImportLogTable_ImportedAppLogs, "*"));
            selectQuery.addSelectColumn(Column.getColumn("AppResources", "*"));
            selectQuery.addSelectColumn(Column.getColumn("FormatDetails", "*"));
            DataObject dataObject = DataAccess.get(selectQuery);
            if(!dataObject.isEmpty()) {
                ImportScheduler importScheduler = new ImportScheduler();
                // Each row is converted inside its own try block. A failure increments failedcount
                // and moves on to the next row.
                Iterator iterator = dataObject.getRows(oldImportLogTable_ImportedAppLogs);
                while (iterator.hasNext()) {
                    try {
                    JSONObject time = new JSONObject();

                    Row importedAppLogsRow = (Row) iterator.next();
                    // NumberUtils.toLong returns 0 for "null" or non-numeric text, so a missing
                    // APPID becomes 0 rather than throwing.
                    Long appId = NumberUtils.toLong(String.valueOf(importedAppLogsRow.get("APPID")));
                    Long importId = (Long) importedAppLogsRow.get("IL_ID");

                    Criteria appIdCriteria = new Criteria(Column.getColumn("AppResources", "APPID"), appId, 0);
                    // Finds the application row among the rows already fetched by the joined
                    // query.
                    Row appResourceTableRow = dataObject.getRow("AppResources", appIdCriteria);
                    
                    Long attachedDeviceId = null;
                    // Rows whose application has a HOSTID of 0 or less are skipped without being
                    // counted as failed. When no application row is found, attachedDeviceId stays
                    // null and conversion continues.
                    if(appResourceTableRow != null){
                        attachedDeviceId = (Long) appResourceTableRow.get("HOSTID");
                        if(attachedDeviceId <= 0){
                            continue;
                        }
                    }
                    Long formatId = NumberUtils.toLong(String.valueOf(importedAppLogsRow.get("FORMATID")));

                        // The report name chooses the special handling below. Both IIS web and IIS
                        // FTP formats get handleIISImport for the attached device before the
                        // import is converted.
                        String formatName = ITSFFormatUtil.getReportName(formatId);
                        if(formatName.equals("iis_w3cweb") || formatName.equals("iis_w3cftp")) {
                            IISConfigHandler.handleIISImport(attachedDeviceId);
                        }

                    Criteria formatIdCriteria = new Criteria(Column.getColumn("FormatDetails", "FORMATID"), formatId, 0);
                    Row formatDetailsRow = dataObject.getRow("FormatDetails", formatIdCriteria);

                    // A case-insensitive "mssql" name is renamed only in memory here. The change
                    // reaches the database through the updateRow and DataAccess.update at the end
                    // of this iteration.
                    if(formatName.equalsIgnoreCase("mssql")){
                        formatDetailsRow.set("FORMATNAME", "mssql_server_log");
                    }


                    // Import Information
                    String windowLogType = (String) importedAppLogsRow.get("LOG_TYPE");
                    String fileName = (String) importedAppLogsRow.get("FILE_NAME");
                    String localFileLocation = (String) importedAppLogsRow.get("LOCATION");
                    String importType = (String) importedAppLogsRow.get("IMPORT_TYPE");
                    String remoteClient = (String) importedAppLogsRow.get("REMOTE_CLIENT");
                    String protocolName = (String) importedAppLogsRow.get("PROTOCOL");
                    String importTime = (String) importedAppLogsRow.get("IMPORTED_TIME");
                    Timestamp startTime = (Timestamp) importedAppLogsRow.get("START_TIME");
                    Timestamp endTime = (Timestamp) importedAppLogsRow.get("END_TIME");
                    // SIZE is stored as text with a unit and is converted to a byte count. "1.5
                    // MB" gives 1572864, "20 KB" gives 20480 and "300 Bytes" gives 300. The unit
                    // must follow a single space, and the cast truncates any fraction. Text with
                    // any other suffix is left as is and becomes 0 when setSize parses it.
                    String fileSize = (String) importedAppLogsRow.get("SIZE");
                    if(fileSize != null) {
                        if (fileSize.endsWith("MB")) {
                            fileSize = String.valueOf((long) (Double.parseDouble(fileSize.substring(0, fileSize.lastIndexOf(" MB"))) * 1024 * 1024));
                        } else if (fileSize.endsWith("KB")) {
                            fileSize = String.valueOf((long) (Double.parseDouble(fileSize.substring(0, fileSize.lastIndexOf(" KB"))) * 1024));
                        } else if (fileSize.endsWith("Bytes")) {
                            fileSize = String.valueOf((long) (Double.parseDouble(fileSize.substring(0, fileSize.lastIndexOf(" Bytes")))));
                        }
                    }
                    // Missing or non-numeric counters become 0 through NumberUtils, so status 0
                    // later falls to the default case of the status switch.
                    Long numberOfRecords = NumberUtils.toLong(String.valueOf(importedAppLogsRow.get("RECORDS")));
                    Long timeTaken = NumberUtils.toLong(String.valueOf(importedAppLogsRow.get("TIME_TAKEN")));
                    Long status = NumberUtils.toLong(String.valueOf(importedAppLogsRow.get("STATUS")));
                    Double totalParsedSize = Double.valueOf(NumberUtils.toDouble(String.valueOf(importedAppLogsRow.get("TOTAL_PARSED_SIZE"))));
                    String recordMarker = (String) importedAppLogsRow.get("RECORD_MARKER");
                    // Protocol Information
                    String linkedDeviceName = importedAppLogsRow.get("REMOTE_HOSTNAME") != null ? URLDecoder.decode(((String) importedAppLogsRow.get("REMOTE_HOSTNAME"))) : null;
                    String username = importedAppLogsRow.get("REMOTE_USERNAME") != null ? URLDecoder.decode(((String) importedAppLogsRow.get("REMOTE_USERNAME"))) : null;
                    String password = importedAppLogsRow.get("REMOTE_PASSWORD") != null ? URLDecoder.decode(((String) importedAppLogsRow.get("REMOTE_PASSWORD"))) : null;
                    String remoteFileLocation = (String) importedAppLogsRow.get("REMOTE_DIR");
                    String remotePort = (String) importedAppLogsRow.get("FTPPORT");
                    Long timeInterval = (Long) importedAppLogsRow.get("TIME_INTERVAL");
                    String dynamicPatternStr = (String) importedAppLogsRow.get("DYNAMIC_PATTERN");
                    String headerRecord = (String) importedAppLogsRow.get("HEADER_RECORD");

                    // Chooses the file location and the remote host. A non-empty REMOTE_DIR is
                    // used as is, with REMOTE_HOSTNAME as the host. Otherwise a UNC path such as
                    // \\srv01\logs\a.log is split into host "srv01" and path "logs/a.log". The
                    // directory part is then rejoined with FILE_NAME. A local path that does not
                    // start with two backslashes is marked as a Linux share.
                    String remoteDeviceName = null;
                    String location;
                    boolean isLinuxShare = false;
                    if(remoteFileLocation != null && !remoteFileLocation.isEmpty()) {
                        location = remoteFileLocation;
                        remoteDeviceName = linkedDeviceName;
                    } else {
                        location = localFileLocation;
                        if(location != null) {
                            if (location.startsWith("\\\\")) {
                                location = location.substring(2);
                                remoteDeviceName = location.substring(0, location.indexOf("\\"));
                                location = location.substring(location.indexOf("\\") + 1);
                            } else {
                                remoteDeviceName = linkedDeviceName;
                                isLinuxShare = true;
                            }
                            // Backslashes become forward slashes so that lastIndexOf("/") finds
                            // the parent directory. A path with no separator at all throws here,
                            // and the row is counted as failed.
                            location = location.replaceAll("\\\\","/");
                            location = location.substring(0,location.lastIndexOf("/"))+"/"+fileName;
                        }
                    }
                    // The ImportFile carries a single dynamic pattern built from the
                    // DYNAMIC_PATTERN text, wrapped in a PatternDetailsBean.
                    ImportFile importFile = new ImportFile(location, 0);
                    importFile.setFilename(fileName);
                    DynamicPattern dynamicPattern = new DynamicPattern(dynamicPatternStr);
                    ArrayList<DynamicPattern> dynamicPatterns = new ArrayList<>();
                    dynamicPatterns.add(dynamicPattern);
                    PatternDetailsBean patternDetailsBean = new PatternDetailsBean(dynamicPatterns);
                    importFile.setPatternDetailsBean(patternDetailsBean);
                    LogProperties logProperty = new LogProperties(importFile);
                    logProperty.setRecordMarker(recordMarker);
                    logProperty.setAppId(appId);
                    logProperty.setSize(NumberUtils.toLong(fileSize));
                    // A null import time, start time or end time is passed on as null instead of
                    // being converted to epoch milliseconds.
                    logProperty.setLastImport(importTime !=  null ? dateFormat.parse(importTime).getTime() : null);
                    logProperty.setLogStartsTime(startTime != null ? startTime.getTime() : null);
                    logProperty.setLogEndsTime(endTime != null ? endTime.getTime() : null);
                    logProperty.setReportId(formatId);
                    logProperty.setLinuxShare(isLinuxShare);
                    logProperty.setHeaderLine(headerRecord);
                    // FormatUtil maps the old format id to an import format id, and -4 means no
                    // mapping exists. In that case a new user-defined format is created.
                    // addNewFormat itself returns -4 if the insert fails, so the id can still be
                    // -4 afterwards.
                    Long importFormatId = FormatUtil.getFormatId(formatId);
                    if(importFormatId == -4) { // format not supported with ITSF import constants, so add it as a new format
                        importFormatId = addNewFormat(formatName);
                    }
                    logProperty.setLogFormatId(importFormatId);
                    logProperty.setWindowsLogType(windowLogType);
                    logProperty.setLineCount(numberOfRecords);
                    if(timeTaken != null){
                        logProperty.setTimeTaken(timeTaken);
                    }  else {
                        logProperty.setTimeTaken(0l);
                    }
                    logProperty.setAppId(appId);
                    // The linked device name is chosen in this order: the host from the UNC path
                    // or remote directory, then REMOTE_HOSTNAME, then REMOTE_CLIENT, and finally
                    // this machine's host name.
                    if(remoteDeviceName !=  null) {
                        logProperty.setLinkedDeviceName(remoteDeviceName);
                    } else if(linkedDeviceName != null && !linkedDeviceName.isEmpty()){
                        logProperty.setLinkedDeviceName(linkedDeviceName);
                    } else {
                        if(remoteClient != null){
                            logProperty.setLinkedDeviceName(remoteClient);
                        } else {
                            logProperty.setLinkedDeviceName(InetAddress.getLocalHost().getHostName());
                        }
                    }
                    logProperty.setDeviceId(attachedDeviceId);
                        // Turns TIME_INTERVAL in minutes into a schedule. 60 means hourly at
                        // minute 0, 1440 means daily at 00:00, and any other non-negative value
                        // such as 30 means every 30 minutes. With no usable interval, remote
                        // imports run once at the current time and all others get no schedule.
                        // IMPORT_TYPE must be non-null on that path, or the row fails.
                        ScheduleUtil.Frequency executeFrequencyType = ScheduleUtil.Frequency.EVERY;
                        Long timeIntervalValue = 10l;
                        if(timeInterval != null && timeInterval >= 0) {
                            if(timeInterval == 60){
                                executeFrequencyType = ScheduleUtil.Frequency.HOURLY;
                                time.put("MINUTES", 0);
                            } else if(timeInterval == 1440){
                                executeFrequencyType = ScheduleUtil.Frequency.DAILY;
                                time.put("MINUTES", 0);
                                time.put("HOURS", 0);
                            } else {
                                executeFrequencyType = ScheduleUtil.Frequency.EVERY;
                                time.put("EVERY_MINUTES", timeInterval);
                            }
                        } else{
                            if (importType.equals("remote")) {
                                executeFrequencyType = ScheduleUtil.Frequency.ONCE;
                                time.put("SCHEDULE_AT", System.currentTimeMillis());
                            } else {
                                time = null;
                            }
                        }

                        Long protocolId;
                        // Maps the legacy protocol label to a current protocol id. The three
                        // SFTP/SSH spellings share one id, and any other label falls back to
                        // SMB-Windows. A null PROTOCOL throws in the switch, and the row is
                        // counted as failed.
                        switch(protocolName){
                            case "FTP" :
                                protocolId = ImportProtocolUtils.getProtocolId("FTP");
                                break;
                            case "SFTP":
                            case "SSH":
                            case "SFTP/SSH":
                                protocolId = ImportProtocolUtils.getProtocolId("SFTP");
                                break;
                            default :
                                protocolId = ImportProtocolUtils.getProtocolId("SMB-Windows");
                        }
                        // The bean is taken from logProperty, filled in and set back. The port is
                        // set only when FTPPORT has text, and non-numeric text throws from
                        // parseInt.
                        ImportProtocolBean importProtocolBean = logProperty.getImportProtocolBean();
                        importProtocolBean.setUsername(username);
                        importProtocolBean.setPassword(password);
                        importProtocolBean.setProtocolId(protocolId);
                        if(remotePort != null && !remotePort.isEmpty()) {
                            importProtocolBean.setPort(Integer.parseInt(remotePort));
                        }
                        logProperty.setImportProtocolBean(importProtocolBean);

                        // Translates each legacy status code to its new code, with 1012 and 1013
                        // sharing one. Any unlisted code, including 0 from a missing STATUS, gets
                        // the same code as 1004. toIntExact throws if the stored value does not
                        // fit in an int.
                        switch (Math.toIntExact(status)) {
                            case 1004 :
                                logProperty.setStatus(12196L);
                                break;
                            case 1005 :
                                logProperty.setStatus(12197L);
                                break;
                            case 1011 :
                                logProperty.setStatus(12193L);
                                break;
                            case 1012 :
                            case 1013 :
                                logProperty.setStatus(12199L);
                                break;
                            default:
                                logProperty.setStatus(12196L);

                        }
                    // A request is built only when a schedule time was set. Its display name and
                    // schedule class are replaced again inside addAndGetScheduleId. A null request
                    // makes addAndGetScheduleId return -1.
                    JSONObject request;
                    if(time == null){
                        request = null;
                    } else {
                        request = new JSONObject();
                        request.put("SCHEDULE_DISPLAY_NAME", "ImportOldSChedule_" + importId.toString());
                        request.put("SCHEDULE_CLASS", ImportScheduler.class.getCanonicalName());
                        request.put("TIME", time);
                        request.put("FREQUENCY", executeFrequencyType.getValue());
                        request.put("EMAIL_SUBJECT","Import log schedule");
                    }
                    // The order matters: the schedule id must exist before schedule is called, and
                    // the audit row reads the status and times set above. The final update writes
                    // the whole joined DataObject back, including any rename of the mssql format
                    // row.
                    Long scheduleId = addAndGetScheduleId(request,TechnicianUtil.getDefaultAdminUserID(), ResourceBundleMgr.getInstance().getServerLocale());
                    importScheduler.schedule(logProperty, scheduleId, false);
                    addAuditDetails(logProperty);
                    dataObject.updateRow(formatDetailsRow);
                    DataAccess.update(dataObject);
                    } catch (Exception e){
                    // Failures are only counted here, not logged one by one; the total appears in
                    // the log line after the loop.
                    failedcount++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOGGER.info("IMPLOG : "+failedcount+" imports could not be migrated");
        // Runs after all format work in this method so the FormatFields FIELDID sequence continues
        // past the highest existing id.
        updateSeqNumber("FormatFields", "FIELDID");

        migrateEvtFileImports();
    }

    /**
     * Renames the FormatDetails row named "mssql" to "mssql_server_log" through PERSISTENCELITE.
     * Any exception is printed and swallowed, so the migration carries on.
     */
    private static void updateMssqlServerLogFormat() {
        try {
            Criteria criteria = new Criteria(Column.getColumn("FormatDetails", "FORMATNAME"), "mssql", 0);
            DataObject dataObject = PERSISTENCELITE.get("FormatDetails", criteria);
            Row row = dataObject.getRow("FormatDetails");
            row.set("FORMATNAME", "mssql_server_log");
            dataObject.updateRow(row);
            PERSISTENCELITE.update(dataObject);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Converts event-log imports from ImportedLogs in the same way as the application-log path,
     * with a few differences. There is no join: the device is resolved from HOST_ID, or from this
     * machine, and the application is created or fetched through ApplicationUtil. Failed rows are
     * printed and skipped without being counted.
     */
    private static void migrateEvtFileImports() {
        try {
            // ImportedLogs
            String oldImportLogTable_ImportedEvtLogs = "ImportedLogs";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(oldImportLogTable_ImportedEvtLogs));
            selectQuery.addSelectColumn(Column.getColumn(oldImportLogTable_ImportedEvtLogs, "*"));
            DataObject dataObject = DataAccess.get(selectQuery);
            if(!dataObject.isEmpty()) {

                ImportScheduler importScheduler = new ImportScheduler();

                Iterator iterator = dataObject.getRows(oldImportLogTable_ImportedEvtLogs);
                while (iterator.hasNext()) {
                    try {
                    JSONObject time = new JSONObject();
                    Row importedLogsRow = (Row) iterator.next();
                    Long formatId = (Long) importedLogsRow.get("FORMATID");


                    Long importId = (Long) importedLogsRow.get("IL_ID");

                    Long attachedDeviceId = (Long) importedLogsRow.get("HOST_ID");
                    // A missing or non-positive HOST_ID falls back to the device named after the
                    // local host. If that device does not exist either, it is registered as a new
                    // Windows device.
                    if(attachedDeviceId == null || attachedDeviceId <= 0){
                        attachedDeviceId = DeviceUtil.getDeviceID(InetAddressHandler.getLocalHost().getHostName());
                        if(attachedDeviceId == null || attachedDeviceId <= 0) {
                            attachedDeviceId = DeviceAPI.addNewDevice(InetAddressHandler.getLocalHost().getHostName(), 6, DeviceCategory.WINDOWS).getConfiguredDeviceID();
                        }
                    }
                    // Finds or creates the application that ties this device to this format. Its
                    // id is stored on the LogProperties.
                    Long appId = ApplicationUtil.addAndGetAppId(attachedDeviceId, formatId, false);


                    // Import Information
                    String windowLogType = (String) importedLogsRow.get("LOG_TYPE");
                    String fileName = (String) importedLogsRow.get("FILE_NAME");
                    String localFileLocation = (String) importedLogsRow.get("LOCATION");
                    String importType = (String) importedLogsRow.get("IMPORT_TYPE");
                    String protocolName = (String) importedLogsRow.get("PROTOCOL");
                    String remoteClient = (String) importedLogsRow.get("REMOTE_CLIENT");
                    // In this table IMPORTED_TIME is already a Timestamp, so no date parsing is
                    // needed, unlike the ImportedAppLogs path.
                    Timestamp importTime =  (Timestamp) importedLogsRow.get("IMPORTED_TIME");
                    Timestamp startTime = (Timestamp) importedLogsRow.get("START_TIME");
                    Timestamp endTime = (Timestamp) importedLogsRow.get("END_TIME");
                    Long numberOfRecords = NumberUtils.toLong(String.valueOf(importedLogsRow.get("RECORDS")));
                    // Protocol Information
                    String linkedDeviceName = importedLogsRow.get("REMOTE_HOSTNAME") != null && !(importedLogsRow.get("REMOTE_HOSTNAME").equals("-")) ? URLDecoder.decode(((String) importedLogsRow.get("REMOTE_HOSTNAME"))) : null;
                    String username = importedLogsRow.get("REMOTE_USERNAME") != null && !(importedLogsRow.get("REMOTE_USERNAME").equals("-")) ? URLDecoder.decode(((String) importedLogsRow.get("REMOTE_USERNAME"))) : null;
                    String password = importedLogsRow.get("REMOTE_PASSWORD") != null && !(importedLogsRow.get("REMOTE_PASSWORD").equals("-")) ? URLDecoder.decode(((String) importedLogsRow.get("REMOTE_PASSWORD"))) : null;
                    String remoteFileLocation = (String) importedLogsRow.get("REMOTE_DIR");
                    // FTPPORT is unboxed to an int. A null value throws, and that row is printed
                    // and skipped.
                    int remotePort = (Integer) importedLogsRow.get("FTPPORT");
                    Long timeInterval = (Long) importedLogsRow.get("TIME_INTERVAL");


                    String remoteDeviceName = null;
                    String location;
                    if(remoteFileLocation != null && !remoteFileLocation.isEmpty()) {
                        location = remoteFileLocation;
                        remoteDeviceName = linkedDeviceName;
                    } else {
                        location = localFileLocation;
                        if(location != null) {
                            // Only UNC paths yield a host name here. Other local paths leave
                            // remoteDeviceName null and are not marked as Linux shares.
                            if (location.startsWith("\\\\")) {
                                location = location.substring(2);
                                remoteDeviceName = location.substring(0, location.indexOf("\\"));
                                location = location.substring(location.indexOf("\\") + 1);
                            }
                            location = location.replaceAll("\\\\", "/");
                            location = location.substring(0, location.lastIndexOf("/")) + "/" + fileName;
                        }
                    }
                    ImportFile importFile = new ImportFile(location, 0);
                    importFile.setFilename(fileName);
                    LogProperties logProperty = new LogProperties(importFile);
                    logProperty.setAppId(appId);
                    logProperty.setLastImport(importTime !=  null ? importTime.getTime() : null);
                    logProperty.setLogStartsTime(startTime != null ? startTime.getTime() : null);
                    logProperty.setLogEndsTime(endTime != null ? endTime.getTime() : null);
                    logProperty.setReportId(formatId);
                    // The mapped format id is used as is; unlike the application-log path, there
                    // is no fallback to addNewFormat.
                    logProperty.setLogFormatId(FormatUtil.getFormatId(formatId));
                    logProperty.setWindowsLogType(windowLogType);
                    logProperty.setLineCount(numberOfRecords);
                    logProperty.setAppId(appId);
                    if(remoteDeviceName !=  null) {
                        logProperty.setLinkedDeviceName(remoteDeviceName);
                    } else if(linkedDeviceName != null && !linkedDeviceName.isEmpty()){
                        logProperty.setLinkedDeviceName(linkedDeviceName);
                    } else {
                        if(remoteClient != null){
                            logProperty.setLinkedDeviceName(remoteClient);
                        } else {
                            logProperty.setLinkedDeviceName(InetAddress.getLocalHost().getHostName());
                        }
                    }

                    logProperty.setDeviceId(attachedDeviceId);
                        ScheduleUtil.Frequency executeFrequencyType = ScheduleUtil.Frequency.EVERY;
                        Long timeIntervalValue = 10l;
                        // Intervals under a day are rounded to the nearest multiple of 5 minutes:
                        // 7 gives 5, 8 gives 10, 12 gives 10, and 2 gives 0. Intervals of 1440 or
                        // more use a fixed 1410 minutes. A missing or negative interval follows
                        // the same once-or-never rule as the application-log path.
                        if(timeInterval != null && timeInterval >= 0) {
                            if(timeInterval < 1440){
                                executeFrequencyType = ScheduleUtil.Frequency.EVERY;
                                // round to the nearest multiple of 5 minutes
                                timeIntervalValue = Math.round(timeInterval * 1.0 / 5) * 5;
                                time.put("EVERY_MINUTES", timeIntervalValue);
                            } else {
                                executeFrequencyType = ScheduleUtil.Frequency.EVERY;
                                timeIntervalValue = 1410L;
                                time.put("EVERY_MINUTES", timeIntervalValue);
                            }
                        } else{
                            if (importType.equals("remote")) {
                                executeFrequencyType = ScheduleUtil.Frequency.ONCE;
                                time.put("SCHEDULE_AT", System.currentTimeMillis());
                            } else {
                                time = null;
                            }
                        }

                        Long protocolId;
                        switch(protocolName){
                            case "FTP" :
                                protocolId = ImportProtocolUtils.getProtocolId("FTP");
                                break;
                            case "SFTP":
                            case "SSH":
                            case "SFTP/SSH":
                                protocolId = ImportProtocolUtils.getProtocolId("SFTP");
                                break;
                            default :
                                protocolId = ImportProtocolUtils.getProtocolId("SMB-Windows");
                        }

                        ImportProtocolBean importProtocolBean = logProperty.getImportProtocolBean();
                        importProtocolBean.setUsername(username);
                        importProtocolBean.setPassword(password);
                        importProtocolBean.setProtocolId(protocolId);
                        importProtocolBean.setPort(remotePort);
                        logProperty.setImportProtocolBean(importProtocolBean);
                        // The status comes from the stored message text rather than a status code.
                        // A message containing the completion phrase gets the same code as legacy
                        // 1004; anything else, including a null message, gets the code used for
                        // 1005.
                        if(importedLogsRow.get("MESSAGE") != null && importedLogsRow.get("MESSAGE").toString().contains("Importing of Evt File is over")) {
                            logProperty.setStatus(12196L);
                        } else {
                            logProperty.setStatus(12197L);
                        }
                    JSONObject request;
                    if(time == null){
                        request = null;
                    } else {
                        request = new JSONObject();
                        request.put("SCHEDULE_DISPLAY_NAME", "ImportEvtOldSChedule_" + importId.toString());
                        request.put("SCHEDULE_CLASS", ImportScheduler.class.getCanonicalName());
                        request.put("TIME", time);
                        request.put("FREQUENCY", executeFrequencyType.getValue());
                        request.put("EMAIL_SUBJECT","Import log schedule");
                    }
                    Long scheduleId = addAndGetScheduleId(request,TechnicianUtil.getDefaultAdminUserID(), ResourceBundleMgr.getInstance().getServerLocale());
                    importScheduler.schedule(logProperty, scheduleId, false);
                    addAuditDetails(logProperty);
                    // Writes the ImportedLogs DataObject back after each row has been scheduled
                    // and audited.
                    DataAccess.update(dataObject);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a user-defined Parser_LogFormats row that supports file import, using the format
     * name as both its name and its description. It then reads FORMAT_ID back from the same
     * DataObject after the add. On a DataAccessException it returns -4L, the same value FormatUtil
     * uses for "no mapping".
     */
    private static Long addNewFormat(String format) {
        try {
            DataObject dataObject = PERSISTENCELITE.constructDataObject();
            Row logFormatRow = new Row("Parser_LogFormats");
            logFormatRow.set("FORMAT_NAME", format);
            logFormatRow.set("FORMAT_DESC", format);
            logFormatRow.set("USER_DEFINED", true);
            logFormatRow.set("IS_FILE_IMPORT_SUPPORTED", true);
            dataObject.addRow(logFormatRow);
            PERSISTENCELITE.add(dataObject);
            Long logFormatId = (Long) dataObject.getFirstValue("Parser_LogFormats", "FORMAT_ID");
            return logFormatId;

        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return -4L;
    }

    /**
     * Returns -1 when there is nothing to schedule. Otherwise it replaces the display name with
     * one built from the current time: at 123456 ms it becomes
     * "ImportSchedule_Import_old_schedule123456". It also drops any SCHEDULE_NAME and persists the
     * schedule DataObject, then reads the new id from ELATableExportSchedules.EXPORT_ID.
     */
    private static long addAndGetScheduleId(JSONObject scheduleParams, Long userId, Locale locale) throws Exception {
        Long scheduleInstanceId;
        if(scheduleParams== null ){
            scheduleInstanceId = -1L;
        }
        else{

            String scheduleName = "Import_old_schedule"+String.valueOf(System.currentTimeMillis());
            scheduleParams.put("SCHEDULE_DISPLAY_NAME","ImportSchedule_"+scheduleName);
            scheduleParams.put("SCHEDULE_CLASS",ImportScheduler.class.getCanonicalName());
            scheduleParams.remove("SCHEDULE_NAME");

            DataObject scheduleDataObject = ScheduleUtil.getNewScheduleDO(scheduleParams, userId, locale);
            DataAccess.update(scheduleDataObject);
            scheduleInstanceId = (Long) scheduleDataObject.getFirstValue("ELATableExportSchedules","EXPORT_ID");
        }

        return scheduleInstanceId;
    }

    /**
     * Rewrites the FGROUP of every application joined to a format. "iis" and "unsupported_apps"
     * take the format's FORMATNAME, "mssql" becomes "mssql_server_log", and other values stay the
     * same. All changes are written in one update at the end. A null FGROUP throws on equals,
     * which abandons the whole batch before that update.
     */
    public static void handleAppFgroupChanges(){
        try{

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppResources"));
            Join join = new Join("AppResources", "FormatDetails", new String[]{"FORMATID"}, new String[]{"FORMATID"}, 2);
            selectQuery.addJoin(join);
            selectQuery.addSelectColumn(Column.getColumn("AppResources", "*"));
            selectQuery.addSelectColumn(Column.getColumn("FormatDetails", "*"));
            selectQuery.setCriteria((Criteria)null);
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator approws = dataObject.getRows("AppResources");

            while(approws.hasNext()){
                Row appRow = (Row)approws.next();
                // Uses the join to find the FormatDetails row linked to this application inside
                // the fetched DataObject.
                Row formatRow = dataObject.getRow("FormatDetails", appRow, join);
                String fGroup = (String) appRow.get("FGROUP");
                if(fGroup.equals("iis")) {
                    appRow.set("FGROUP", formatRow.get("FORMATNAME"));
                }
                if(fGroup.equals("mssql")) {
                    appRow.set("FGROUP", "mssql_server_log");
                }
                if(fGroup.equals("unsupported_apps")) {
                    appRow.set("FGROUP", formatRow.get("FORMATNAME"));
                }
                dataObject.updateRow(appRow);
            }
            DataAccess.update(dataObject);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the handle registered in the static block, or null for any name that was not
     * registered.
     */
    public static String getUVHFromFormatName(String formatName) {
        return formatNameUvhMap.get(formatName);
    }

    /**
     * Deletes any FormatToReportMapping rows already stored for formatId, then sets FORMATID to
     * formatId on the rows that diffDataObject returns for the format-name criterion. Those rows
     * are only changed in memory; writing diffDataObject is left to the caller. Exceptions are
     * printed and swallowed, so a failed delete still leaves the in-memory rows unchanged.
     */
    public static void updateFormatId(DataObject diffDataObject, Long formatId, String formatName) {
        Criteria criteria = new Criteria(Column.getColumn("FormatDetails", "FORMATNAME"), formatName, 0);
        Criteria formatIdCriteria = new Criteria(Column.getColumn("FormatToReportMapping", "FORMATID"), formatId, 0);
        try {
            DBUtil.deleteExistingRows("FormatToReportMapping", formatIdCriteria);
            Iterator formatToReportMappingIterator = diffDataObject.getRows("FormatToReportMapping", criteria);
            while (formatToReportMappingIterator.hasNext()) {
                Row formatToReportMappingRow = (Row) formatToReportMappingIterator.next();
                formatToReportMappingRow.set("FORMATID", formatId);
                diffDataObject.updateRow(formatToReportMappingRow);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills FORMAT_LOCALE_MAP_ID for every import source. It follows the chain from source to
     * application, to format details, to parser log format by name, to locale mapping, and copies
     * LOCALEMAP_ID onto the source's log configuration row. All rows are written in one update,
     * and failures propagate to the caller as DataAccessException.
     */
    public static void importMigrationIssueHandling() throws DataAccessException {
        LOGGER.info("importMigrationIssueHandling Method called");
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELAImportSourceConfigurations"));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "AppResources", new String[]{"APP_ID"}, new String[]{"APPID"}, 2));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "ELAImportLogConfigurations", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("AppResources", "FormatDetails", new String[]{"FORMATID"}, new String[]{"FORMATID"}, 2));
        selectQuery.addJoin(new Join("FormatDetails", "Parser_LogFormats", new String[]{"FORMATNAME"}, new String[]{"FORMAT_NAME"}, 2));
        selectQuery.addJoin(new Join("Parser_LogFormats", "Parser_Locale2FormatMapping", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
        // A null table with "*" selects every column of every joined table, so each step of the
        // chain below can be read from this one DataObject.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addSortColumn(new SortColumn("ELAImportSourceConfigurations", "SOURCE_ID", true));
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

        Iterator<Row> elaImportSourceItr = dataObject.getRows("ELAImportSourceConfigurations");
        while (elaImportSourceItr.hasNext()) {
            Row sourceRow = elaImportSourceItr.next();
            // Each nested getRow returns the row in the next table linked to the given row by this
            // query's joins, walking from the source to its locale mapping.
            Row parserLocalForamatRow = dataObject.getRow("Parser_Locale2FormatMapping", dataObject.getRow("Parser_LogFormats", dataObject.getRow("FormatDetails", dataObject.getRow("AppResources", sourceRow))));
            Row row = dataObject.getRow("ELAImportLogConfigurations", sourceRow);
            row.set("FORMAT_LOCALE_MAP_ID", parserLocalForamatRow.get("LOCALEMAP_ID"));
            dataObject.updateRow(row);
        }
        DataAccess.update(dataObject);

        LOGGER.info("importMigrationIssueHandling process Completed SuccessFully");
    }


}
