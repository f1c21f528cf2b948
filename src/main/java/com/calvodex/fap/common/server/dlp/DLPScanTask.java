/*
 * Prepares data-loss-prevention scan runs. When a scan schedule fires, or a rescan is requested,
 * it checks for overlap, registers an execution schedule two minutes ahead and records it in
 * RAScanScheduleDetails. It then fills interim tables with the locations that execution should
 * cover. File server shares are queued directly from the two trigger methods. The OneDrive and
 * MSSQL helpers fill their own interim tables from mapping tables. The MSSQL helper connects to
 * each configured server with jTDS and lists every table of every database, page by page.
 */
package com.calvodex.fap.common.server.dlp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.cloud.frequent.UsersUtil;
import com.calvodex.dsp.riskanalysis.component.base.RALicenseNotifier;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task engine entry point for a scan schedule; the class keeps no instance state, so one object
 * can serve any schedule ID passed in the TaskContext.
 */
public class DLPScanTask implements Task {

    /**
     * Shared by every method, static ones included; output goes to the handlers of the logger
     * named RAScanLogger.
     */
    private static Logger logger = Logger.getLogger("RAScanLogger");

    /**
     * Runs when a scan schedule fires. The order is: log frequency, refresh license, overlap
     * check, enabled check, then create the execution schedule and its bookkeeping row and interim
     * share rows. Each early return leaves no execution schedule behind.
     */
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.log(Level.INFO, "Scheduling the Reports.....scheduleId " + taskContext.getScheduleID());
        // Reads REPEAT_FREQUENCY from the first Calendar row of the task input only for logging;
        // any failure here, such as a missing row, is logged and the scan still proceeds.
        try {
            DataObject dObj = taskContext.getTaskInputDO();
            Row row = dObj.getFirstRow("Calendar");
            String repeatFreq = row.getString("REPEAT_FREQUENCY");
            logger.log(Level.INFO, "Incremental scan for the schedule "+taskContext.getScheduleID()+" is running "+repeatFreq);
        }
        catch(Exception ex){
            logger.log(Level.INFO,"Exception caught while getting incremental scan frequency for logging",ex);
        }
        // Refreshed before any schedule check, so it happens even when this run is skipped as
        // overlapping or disabled.
        RALicenseNotifier.updateRALicense();

        //Overlap Prevention of scan
        if (!DLPScheduleUtil.isOverlapAllowed(taskContext.getScheduleID())) {
            boolean dummy = true;
            // Only consulted when the schedule forbids overlap; if a previous run of the same
            // schedule is still in progress this trigger is dropped silently, with no retry.
            if (DLPScheduleUtil.isBeingProcessed(taskContext.getScheduleID())) {
                logger.log(Level.INFO, "scheduleId " + taskContext.getScheduleID() + " another instance is currently running. Hence, not processing this schedule");
                return;
            }
        }

        //check the schedule is disabled
        if (!DLPScheduleUtil.getEnableStatus(taskContext.getScheduleID())) {
            // Reached when the schedule's enabled status is false; the run stops before any
            // execution schedule or interim row is created.
            logger.log(Level.INFO, "schedule " + taskContext.getScheduleID() + " is Disabled. Hence, omitted.");
            //if schedule is disabled, stop processing
            return;
        }


        // The execution schedule is set two minutes from now, which leaves time for the
        // bookkeeping row and interim share rows below to be written before the execution task
        // runs.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, 2);
        // Registers a one-off schedule for the task named DspRAExecutionTask and returns its ID,
        // which keys every row written below.
        Long executionScheduleID = DLPScheduleCreationHandler.addExecutionSchedule(cal, "DspRAExecutionTask");
        Timestamp temp = new Timestamp(new Date().getTime());
        Persistence p = CommonUtil.getPersistence();
        try {
            DataObject dataObject = p.constructDataObject();
            // Links the new execution to its parent scan schedule; LAST_EXECUTION_SCHEDULE_ID
            // starts equal to the execution ID and the interrupt counter starts at zero.
            Row row = new Row("RAScanScheduleDetails");
            row.set("EXECUTION_SCHEDULE_ID", executionScheduleID);
            row.set("SCAN_SCHEDULE_ID", taskContext.getScheduleID());
            row.set("LAST_EXECUTION_SCHEDULE_ID",executionScheduleID);
            row.set("EXECUTION_INTERRUPT_COUNT",0);
            dataObject.addRow(row);
            // Written before the interim rows so that the details row exists even if share
            // collection fails. If this add throws, the share rows are skipped, and the execution
            // schedule created above stays registered.
            CommonUtil.getPersistence().add(dataObject);
            updateFileServerInterim(executionScheduleID, taskContext.getScheduleID());
        } catch (Exception e) {
            // Failures are only printed, so the task engine sees a normal completion.
            e.printStackTrace();
        }

        logger.log(Level.INFO, "Sub task initiated for " + taskContext.getScheduleID());

    }

    // method to trigger a rescan of the given schedule
    public static String executeRescan(long scheduleId, String serverName) throws Exception{
        // Manual counterpart of executeTask for one schedule. The caller gets a localized message
        // back, or an exception if an overlapping run blocks it. serverName is used only in this
        // log line. Unlike executeTask there is no enabled-status check, so a disabled schedule
        // can still be rescanned.
        logger.log(Level.INFO, "Rescan occurring for schedule -  "+ scheduleId +"and for server - "+serverName);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        RALicenseNotifier.updateRALicense();

        //Overlap Prevention of scan
        if (!DLPScheduleUtil.isOverlapAllowed(scheduleId)) {
            boolean dummy = true;
            // Overlap is reported to the caller as an exception carrying the localized failure
            // text, not as a silent return.
            if (DLPScheduleUtil.isBeingProcessed(scheduleId)) {
                logger.log(Level.INFO, "scheduleId " + scheduleId + " another instance is currently running. Hence, not processing this schedule");
                throw new Exception(rb.getString("dsp.risk_analysis.rescan.server.failure"));
            }
        }

        // Same two-minute lead as the scheduled path, giving the row writes below time to finish
        // first.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, 2);
        Long executionScheduleID = DLPScheduleCreationHandler.addExecutionSchedule(cal, "DspRAExecutionTask");
        Timestamp temp = new Timestamp(new Date().getTime());
        Persistence p = CommonUtil.getPersistence();
        try {
            DataObject dataObject = p.constructDataObject();
            Row row = new Row("RAScanScheduleDetails");
            row.set("EXECUTION_SCHEDULE_ID", executionScheduleID);
            row.set("SCAN_SCHEDULE_ID", scheduleId);
            row.set("LAST_EXECUTION_SCHEDULE_ID",executionScheduleID);
            row.set("EXECUTION_INTERRUPT_COUNT",0);
            // Marks this execution as a rescan and seeds SCAN_STATUS with 1; otherwise the row
            // matches the one executeTask writes.
            row.set("IS_RESCAN",true);
            row.set("SCAN_STATUS",1);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            updateFileServerInterim(executionScheduleID,scheduleId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.log(Level.INFO, "Sub task initiated for " + scheduleId);
        // Returned whenever the overlap check passes, even if the row writes above failed and were
        // only printed.
        return rb.getString("dsp.risk_analysis.rescan.server.success");
    }

    /**
     * Does nothing, so a stop request from the task engine does not interrupt an execution already
     * scheduled.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }

    /**
     * Returns the fixed label RAScanTask, not the class name.
     */
    public String toString() {
        return "RAScanTask";
    }

    /**
     * Adds the enabled Shares associated with the Schedule to the interim share list
     * and the initial entity list
     * @param executionScheduleID
     * @param scheduleId
     */
    public static void updateFileServerInterim(Long executionScheduleID, Long scheduleId) {
        // Runs one query that joins schedule mappings to share details and to folder mappings. It
        // collects interim rows in one DataObject and stores them with a single add at the end.
        // Any exception, including a share with no folder mapping row, therefore stores nothing
        // for this execution.
        Persistence p = CommonUtil.getPersistence();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("RAScheduleToShareMapping"));
            // The join type constant 2 is used for both joins, from schedule mapping to share
            // details and from share details to folder mapping.
            Join join = new Join("RAScheduleToShareMapping", "DspShareGeneralDetails", new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"}, 2);
            sq.addJoin(join);
            join = new Join("DspShareGeneralDetails", "RASERVERFOLDERSMAPPING", new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"}, 2);
            sq.addJoin(join);
            Criteria crit = new Criteria(Column.getColumn("RAScheduleToShareMapping", "SCHEDULE_ID"), scheduleId, 0);
            sq.setCriteria(crit);
            // Selects every column of all three tables so that share and mapping rows can both be
            // read from the result.
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject shareListDO = CommonUtil.getPersistence().get(sq);
            DataObject resultantDO = p.constructDataObject();
            if (!shareListDO.isEmpty()) {
                // Walks the share rows; each row is matched to its folder mapping row by SHARE_ID
                // within the same result.
                Iterator iterator = shareListDO.getRows("DspShareGeneralDetails");
                while (iterator.hasNext()) {
                    Row shareRow = (Row) iterator.next();
                    Long shareId = (Long) shareRow.get("SHARE_ID");
                    Row confMappingRow = shareListDO.getRow("RASERVERFOLDERSMAPPING", (new Criteria(Column.getColumn("RASERVERFOLDERSMAPPING", "SHARE_ID"), shareId, 0)));
                    // A null IS_DISABLED cannot be unboxed and throws, which aborts the whole
                    // method through the catch below.
                    boolean isShareDisabled = (Boolean) confMappingRow.get("IS_DISABLED");
                    if (!isShareDisabled) {
                        // row for interim table for locations
                        Row row = new Row("RAInterimShareList");
                        row.set("EXECUTION_SCHEDULE_ID", executionScheduleID);
                        row.set("SHARE_NAME", (String) shareRow.get("LOCATION"));
                        row.set("HOST_COMPUTER", (String) shareRow.get("HOST_COMPUTER"));
                        row.set("SOURCE_ID", (Long) shareRow.get("SOURCE_ID"));
                        resultantDO.addRow(row);
                        // row for initialEntityList
                        Row initialListRow = new Row("RAInitialEntityList");
                        initialListRow.set("EXECUTION_SCHEDULE_ID", executionScheduleID);
                        initialListRow.set("DATA_SOURCE", RAConstants.DataSource.FILE_SERVER_SHARE);
                        // The size key is added only when SHARE_SIZE is present. For share 42 with
                        // size 1024 the stored JSON holds size "1024" and id "42", both as
                        // strings; with no size it holds only id "42".
                        JSONObject uniqueIdentifierJson = new JSONObject();
                        Long shareSize = (Long) confMappingRow.get("SHARE_SIZE");
                        if(shareSize!=null){
                            uniqueIdentifierJson.put("size", String.valueOf(shareSize));
                        }
                        //for the identification of locations in execution logs
                        uniqueIdentifierJson.put("id", String.valueOf((Long) shareRow.get("SHARE_ID")));
                        initialListRow.set("UNIQUE_IDENTIFIER_JSON", uniqueIdentifierJson.toString());
                        resultantDO.addRow(initialListRow);
                    } else {
                        logger.log(Level.INFO, "The share is disabled - "  + shareRow.get("LOCATION"));
                    }
                }
            }
            // Runs even when no shares matched, in which case the DataObject has no rows to add.
            CommonUtil.getPersistence().add(resultantDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * OneDrive counterpart of updateFileServerInterim, and the only instance method among the
     * fillers. One row goes into RAInterimOnedriveEntityList for each folder listed in
     * FOLDER_DETAILS. Those rows belong to mapping rows whose user is enabled. All rows are stored
     * by one add at the end.
     */
    public void updateOnedriveInterim(Long executionScheduleID, Long scheduleId) {
        Persistence p = CommonUtil.getPersistence();
        try {
            SelectQuery sqOne = new SelectQueryImpl(Table.getTable("RAScheduleToOnedriveFolderMapping"));
            Join joinOne = new Join("RAScheduleToOnedriveFolderMapping", "RACloudToOnedriveFolderMapping", new String[]{"ONEDRIVE_FOLDER_ID"}, new String[]{"ONEDRIVE_FOLDER_ID"}, 2);
            sqOne.addJoin(joinOne);
            Criteria critOne = new Criteria(Column.getColumn("RAScheduleToOnedriveFolderMapping", "SCHEDULE_ID"), scheduleId, 0);
            sqOne.setCriteria(critOne);
            sqOne.addSelectColumn(Column.getColumn(null, "*"));
            DataObject shareListDoOne = CommonUtil.getPersistence().get(sqOne);
            DataObject resultantDoOne = p.constructDataObject();
            if (!shareListDoOne.isEmpty()) {
                Iterator iterator = shareListDoOne.getRows("RACloudToOnedriveFolderMapping");
                while (iterator.hasNext()) {
                    Row shareRow = (Row) iterator.next();
                    String userId = (String) shareRow.get("USER_ID");
                    // Enabled status is looked up per mapping row; a disabled user's folders are
                    // skipped and only logged by user name.
                    boolean isUserEnabled = UsersUtil.isOnedriveUserEnabled(userId);
                    if(isUserEnabled) {
                        // FOLDER_DETAILS is a JSON array of objects with folderName and folderId.
                        // A mapping with two entries yields two rows, both typed "folder" and both
                        // carrying the mapping's USER_ID and ONEDRIVE_ID.
                        JSONArray ja = new JSONArray((String) shareRow.get("FOLDER_DETAILS"));
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject folderDetails = (JSONObject) ja.get(i);
                            Row row = new Row("RAInterimOnedriveEntityList");
                            row.set("EXECUTION_SCHEDULE_ID", executionScheduleID);
                            row.set("ENTITY_NAME", (String) folderDetails.get("folderName"));
                            row.set("ENTITY_ID", (String) folderDetails.get("folderId"));
                            row.set("ENTITY_TYPE", "folder");
                            row.set("USER_ID", (String) shareRow.get("USER_ID"));
                            row.set("ONEDRIVE_ID", (Long) shareRow.get("ONEDRIVE_ID"));
                            resultantDoOne.addRow(row);
                        }
                    } else {
                        logger.log(Level.INFO, "The Onerive User is disabled - "  + UsersUtil.getUserName(userId));
                    }
                }
            }
            // A malformed FOLDER_DETAILS value throws before this add, so no OneDrive rows are
            // stored for the execution.
            CommonUtil.getPersistence().add(resultantDoOne);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Fills RAInterimMSSQLTableList for an execution. If the execution already has table rows in
     * status 1 or 2, nothing is done. Otherwise its earlier rows are cleared and getMSSQLTables is
     * called for each MSSQL instance mapped to the schedule.
     */
    public static void updateMSSQLInterim(Long executionScheduleID, Long scheduleId) {
        try {
            int flag =  checkforpreviousprocess(executionScheduleID);
            // A zero from checkforpreviousprocess means this execution has already started
            // processing its tables, so the list is not rebuilt.
            if(flag == 0){
                logger.log(Level.INFO, " RA Mssql DataSource - Interim Table is already populated for executionScheduleID: "+executionScheduleID);
                return;}
            logger.log(Level.INFO, " RA Mssql DataSource - Adding data to the interim table started for executionScheduleID: "+executionScheduleID);

            Persistence p = CommonUtil.getPersistence();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("RAScheduleToMssqlMapping"));
            Join join = new Join("RAScheduleToMssqlMapping", "RAMSSQL", new String[]{"MSSQL_ID"}, new String[]{"MSSQL_ID"}, 2);
            sq.addJoin(join);
            Criteria crit = new Criteria(Column.getColumn("RAScheduleToMssqlMapping", "SCHEDULE_ID"), scheduleId, 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject instanceListDO = CommonUtil.getPersistence().get(sq);
            if (!instanceListDO.isEmpty()) {
                Iterator iterator = instanceListDO.getRows("RAMSSQL");
                while (iterator.hasNext()) {
                    Row instanceRow = (Row) iterator.next();
                    Long mssqlId = (Long) instanceRow.get("MSSQL_ID");
                    String serverName = (String) instanceRow.get("SERVER_NAME");
                    String instanceName = (String) instanceRow.get("INSTANCE_NAME");
                    String portNumber = (String) instanceRow.get("PORT_NUMBER");
                    String authType = (String) instanceRow.get("AUTH_TYPE");
                    String userName = (String) instanceRow.get("USER_NAME");
                    String password = (String) instanceRow.get("USER_PASSWORD");
                    String domain = (String) instanceRow.get("DOMAIN_NAME");
                    // Stored credentials are passed through unchanged; each instance is handled
                    // independently, and getMSSQLTables catches its own errors, so one failing
                    // server does not stop the rest.
                    getMSSQLTables(serverName, instanceName, portNumber, userName, password, authType, executionScheduleID, mssqlId,domain);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Removes every RAInterimMSSQLTableList row of the execution, whatever its status; it does
     * nothing when there are none.
     */
    private static void deletePreviousEntries(Long executionScheduleID) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("RAInterimMSSQLTableList", "EXECUTION_SCHEDULE_ID"), executionScheduleID, 0);
        DataObject instDO = CommonUtil.getPersistence().get("RAInterimMSSQLTableList", criteria);
        if (!instDO.isEmpty()) {
            logger.log(Level.INFO, " RA Mssql DataSource - Deleting interim table previous entries");
            instDO.deleteRows("RAInterimMSSQLTableList", criteria);
            CommonUtil.getPersistence().update(instDO);}}
    // returns 1 (after clearing old entries) when no entry of this execution is in status 1 or 2, else 0
    private static int checkforpreviousprocess(Long executionScheduleID) throws  Exception{
        int flag = 0;
        Criteria criteria = new Criteria(Column.getColumn("RAInterimMSSQLTableList", "EXECUTION_SCHEDULE_ID"), executionScheduleID, 0);
        Criteria c1 = new Criteria(Column.getColumn("RAInterimMSSQLTableList","EXECUTION_STATUS"),1, 0);
        Criteria c2 = new Criteria(Column.getColumn("RAInterimMSSQLTableList","EXECUTION_STATUS"),2, 0);
        Criteria c3=c1.or(c2);
        criteria = criteria.and(c3);
        DataObject instDO = CommonUtil.getPersistence().get("RAInterimMSSQLTableList", criteria);
        if(instDO.isEmpty()) {
            // Clearing before returning 1 means the refill in getMSSQLTables starts from an empty
            // list for this execution, so repeated calls do not duplicate table rows.
            deletePreviousEntries(executionScheduleID);
            flag = 1;}
        return flag;}

    /**
     * Builds a jTDS URL, validates all inputs, then lists databases from master.sys.databases. For
     * each database it opens a second connection and pages through INFORMATION_SCHEMA.TABLES, one
     * interim row per table. A null port, instance or auth type throws inside the try and is only
     * logged.
     */
    private static void getMSSQLTables(String host, String instance, String port, String username, String password, String authtype, Long executionScheduleID, Long mssqlId, String domain) {
        String domainpart = "";
        Connection conn = null;
        Connection con = null;
        Statement stmt = null;
        Statement stmt1 = null;
        ResultSet res = null;
        ResultSet rs = null;
        String instanceparturl = "";
        String integratedpart = "";
        boolean validateData = true;
        try {
            String dbURL = "jdbc:jtds:sqlserver://" + host;
            if (!port.trim().equals("")) {
                String portparturl = ":" + port;
                dbURL = dbURL + portparturl;
            }
            // Host and port are kept apart from the instance suffix because the per-database URLs
            // below insert "/database" right after the port.
            String constpart = dbURL;
            if (!instance.trim().equals("")) {
                instanceparturl = ";instance=" + instance;
                dbURL = dbURL + instanceparturl;
            }
            String s1 = new String("SQL Server Authentication");
            // Loads the jTDS driver class so DriverManager can resolve the jtds URL prefix.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            // Only the exact string "SQL Server Authentication" selects plain SQL login; any other
            // auth type adds NTLMv2 and the domain.
            if (!authtype.equals(s1)) {
                domainpart = ";domain=" + domain;
                integratedpart = ";useNTLMv2=true";
                dbURL = dbURL + integratedpart + domainpart;
            }
            // Validation runs on the fully built URL. On rejection the method returns before any
            // connection is opened, which is why the finally block checks validateData.
            validateData = validateSavedData(host,instance,port,authtype,domain,username,password,dbURL);
            if(!validateData){
                return;
            }
            conn = DriverManager.getConnection(dbURL, username, password);
            if (conn != null) {
                // Lists every database on the server, system ones included; each name is then
                // opened separately with the same credentials.
                String cop = "SELECT name FROM master.sys.databases";
                stmt1 = conn.createStatement();
                res = stmt1.executeQuery(cop);
                while (res.next()) {
                    try {
                        String db = res.getString(1);
                        if (authtype.equals(s1)) {
                            String dbURL1 = constpart + "/" + db + instanceparturl;
                            con = DriverManager.getConnection(dbURL1, username, password);
                        } else {
                            String dbURL1 = constpart + "/" + db + instanceparturl + integratedpart + domainpart;
                            con = DriverManager.getConnection(dbURL1, username, password);
                        }
                        // Paging starts at 0 for each database; ROW_NUMBER starts at 1, so the
                        // first page returns at most 100 rows.
                        int rnum = 0;
                        if (con !=null) {
                            // fetch the table names page by page
                            while(true) {
                                // BETWEEN is inclusive and rnum then advances by 101, so the
                                // windows are 0–100, 101–201, 202–302 and so on, without gaps or
                                // overlaps. Ordering by TABLE_NAME keeps the numbering stable
                                // between pages.
                                int extream = rnum + 100;
                                DataObject metaDO = CommonUtil.getPersistence().constructDataObject();
                                String SQL = "SELECT TABLE_NAME FROM (SELECT ROW_NUMBER() OVER(ORDER BY TABLE_NAME) AS RowNum, * FROM INFORMATION_SCHEMA.TABLES) AS alias WHERE RowNum BETWEEN " + rnum + " AND " + extream;
                                stmt = con.createStatement();
                                rs = stmt.executeQuery(SQL);
                                // An empty page ends the loop for this database; each non-empty
                                // page is stored with its own add, so rows already stored stay if
                                // a later page fails.
                                if (rs.next()) {
                                    do {
                                        String table = rs.getString("TABLE_NAME");
                                        Row tableRow = new Row("RAInterimMSSQLTableList");
                                        tableRow.set("EXECUTION_SCHEDULE_ID", executionScheduleID);
                                        tableRow.set("TABLE_NAME", table);
                                        tableRow.set("SERVER_NAME", host);
                                        tableRow.set("INSTANCE_NAME", instance);
                                        tableRow.set("DATABASE_NAME", db);
                                        tableRow.set("MSSQL_ID", mssqlId);
                                        tableRow.set("USER_NAME", username);
                                        tableRow.set("PORT_NUMBER", port);
                                        tableRow.set("USER_PASSWORD", password);
                                        tableRow.set("AUTH_TYPE", authtype);
                                        tableRow.set("DOMAIN_NAME", domain);
                                        metaDO.addRow(tableRow);
                                    } while (rs.next());
                                    CommonUtil.getPersistence().add(metaDO);
                                    // Moves the window start to just past the previous upper
                                    // bound, as traced above.
                                    rnum += 101;
                                }
                                else{ break;}
                            }
                        }
                    }
                    catch (Exception e) {
                        // Failures for one database, such as missing permissions, are logged and
                        // the loop moves on to the next database name.
                        logger.log(Level.INFO, "RA Mssql DataSource - Exception occured when conneting the instance(Generally problem is with permissions w.r.t user) : " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "RA Mssql DataSource - Error in getMSSQLTables..");
            e.printStackTrace();
        }
        finally {
            try {
                // Closes the last result sets, statements and connections that were assigned;
                // skipped only when validation failed, since nothing was opened then.
                if(validateData) {
                    if (rs != null) rs.close();
                    if (con != null) con.close();
                    if (stmt != null) stmt.close();
                    if (stmt1 != null) stmt1.close();
                    if (res != null) res.close();
                    if (conn != null) conn.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Checks the saved connection fields and the built URL in a fixed order. It logs and returns
     * false at the first field that fails. Instance, port and domain are checked only when
     * non-blank; server name, auth type, user name, password and URL are always checked.
     */
    public static boolean validateSavedData(String servername ,String instancename, String port, String authtype, String domain, String username, String password, String url){
        // Anchored at both ends: the value must start with a letter or digit and contain none of *
        // / < > ? \ | or colon, so an empty server name fails.
        Pattern serverAndInstanceNamePattern = Pattern.compile("^([a-zA-Z0-9][^*/<>?\\|:]*)$");
        Matcher serverNameMatcher = serverAndInstanceNamePattern.matcher(servername);
        Matcher instanceNameMatcher =  serverAndInstanceNamePattern.matcher(instancename);
        Pattern portPattern = Pattern.compile("^[0-9]+$");
        Matcher portMatcher = portPattern.matcher(port);
        // Has no anchors, so find() succeeds when the auth type contains any run of letters or
        // spaces.
        Pattern authPattern = Pattern.compile("[a-zA-Z ]+");
        Matcher authMatcher = authPattern.matcher(authtype);
        Pattern domainPattern = Pattern.compile("^[a-zA-Z0-9!@&()_+-=\\[\\]\\P{InBasicLatin}{};.]*");
        Matcher domainMatcher = domainPattern.matcher(domain);
        // Also unanchored and requires at least one allowed character, so an empty user name or
        // password fails while longer values pass if any allowed character is present.
        Pattern nameAndPasswordPattern = Pattern.compile("[a-zA-Z0-9 \\P{InBasicLatin}\\[\\]@\\/#$(){}%,:;._'-/&{}\";]+");
        Matcher nameMatcher = nameAndPasswordPattern.matcher(username);
        Matcher passwordMatcher = nameAndPasswordPattern.matcher(password);
        // Matches only when the substring autoDeserialize occurs nowhere in the URL, so a URL
        // carrying that text is rejected.
        Pattern urlPattern = Pattern.compile("^((?!autoDeserialize).)*$");

        Matcher urlMatcher = urlPattern.matcher(url);
        if(!serverNameMatcher.find()){
            logger.log(Level.INFO, "SKIPPED processing mssql instance because it doesn't match the pattern - Server Name");
            return false;
        }
        // A blank instance name is allowed, since the URL then simply has no instance part.
        if(!instancename.trim().equals("")) {
            if (!instanceNameMatcher.find()) {
                logger.log(Level.INFO, "SKIPPED processing mssql instance because it doesn't match the pattern - Instance Name");
                return false;
            }
        }
        if(!port.trim().equals("")) {
            if (!portMatcher.find()) {
                logger.log(Level.INFO, "SKIPPED processing mssql instance because it doesn't match the pattern - Port");
                return false;
            }
        }
        if(!authMatcher.find()){
            logger.log(Level.INFO, "SKIPPED processing mssql instance because it doesn't match the pattern - Authentication");
            return false;
        }
        if(!domain.trim().equals("")) {
            if (!domainMatcher.find()) {
                logger.log(Level.INFO, "SKIPPED processing mssql instance because it doesn't match the pattern -  Domain");
                return false;
            }
        }
        // The password check follows the same rule as the user name, using the shared pattern.
        if(!nameMatcher.find()){
            logger.log(Level.INFO, "SKIPPED processing mssql instance because it doesn't match the pattern - User Name");
            return false;
        }
        if(!passwordMatcher.find()){
            logger.log(Level.INFO, "SKIPPED processing mssql instance because it doesn't match the pattern - Password");
            return false;
        }
        if(!urlMatcher.find()){
            logger.log(Level.INFO, "SKIPPED processing mssql instance because autoDeserialize property is set in url");
            return false;
        }

        return true;
    }
}
