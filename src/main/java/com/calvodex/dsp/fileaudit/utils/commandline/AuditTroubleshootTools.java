/*
 * Command-line support utilities for file auditing, covering four jobs: listing the time-split
 * data tables in a period, adding file servers in bulk from a CSV file, counting leftover report
 * files in the audit temp folders, and reporting row counts and schema for the audit and alert
 * data tables. For a CSV import, checkAndAddServer reads each row, filters its share paths with
 * isValidShare and getShareType, and skips servers already in DspServerConfig or absent from
 * DspComputerGeneralDetails. It then hands a JSON description to addServer, which resolves the
 * domain source and object GUID and selects shares through getShareIdList before calling
 * FileServerManager.configureWindowsFileServer. Every tool builds its report in a StringBuilder
 * and writes it through the shared ioHandler and LOGGER.
 */
package com.calvodex.dsp.fileaudit.utils.commandline;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.component.server.util.MetaTableHandler;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.ntfs.FileSystemAPI;
import com.calvodex.dsp.framework.component.source.DspDomainManager;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.component.source.DspSourceType;
import com.calvodex.dsp.framework.objects.source.DomainSource;
import com.calvodex.dsp.framework.objects.source.DspSource;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.commandline.CmdUtil;
import com.calvodex.dsp.framework.utils.commandline.IOHandler;
import com.calvodex.dsp.framework.utils.commandline.tools.SupportTroubleshooting;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AuditTroubleshootTools consists of all the functionalities to perform Dsp Support Functionalities.
 *
 */
public class AuditTroubleshootTools {

    /**
     * Each temp path is resolved once from the server.home system property, so an unset property
     * yields a path starting with the text "null".
     */
    static final String AUDIT_TEMP_PATH = System.getProperty("server.home") + File.separator + "Tmp" + File.separator + "auditTemp";
    static final String AUDIT_TEMP_OLD_PATH = System.getProperty("server.home") + File.separator + "Tmp" + File.separator + "auditTempOld";
    static final String EVENT_TEMP_PATH = System.getProperty("server.home") + File.separator + "Tmp" + File.separator + "event_temp";
    /**
     * Key names for the JSON object that addServer passes to configureWindowsFileServer.
     * SHARE_ACTION's value is "ALL", so the put in addServer uses "ALL" as both key and value.
     */
    public static class AddServerConstants {

        public static final String DOMAIN_NAME = "DOMAIN_NAME";
        public static final String DOMAIN_ID = "DOMAIN_ID";
        public static final String SERVER_GUID = "SERVER_GUID";
        public static final String SERVER_NAME = "SERVER_NAME";
        public static final String SHARE_ACTION = "ALL";
        public static final String OBJECT_ARRAY = "OBJECT_ARRAY";
        public static final String INSTALL_AGENT = "INSTALL_AGENT";
    }

    private static final Logger LOGGER = Logger.getLogger("Troubleshooting");
    /**
     * One handler is shared by all tools, so console output from every method goes through the
     * same stream and logger.
     */
    private static IOHandler ioHandler = CmdUtil.ioHandler();

    protected static void metatableQuery() {
    }

    protected static void dataTableHealthCheck() {
    }

    /**
     * Utility to get the Table Count for Audit/Alert ,Based on the Data Prefix,Start and EndTime
     *
     */
    public static void getTableCount(String tableName, Long startTime, Long endTime) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nGetting the Table Count ");
        sb.append("\nTable Name : ").append(tableName);
        // startTime and endTime are epoch milliseconds. A null argument fails with
        // NullPointerException during unboxing here, which is before the try, so it reaches the
        // caller instead of the report.
        sb.append("\nStart Time : ").append(new Date(startTime));
        sb.append("\nEnd Time   : ").append(new Date(endTime));
        try {
                // The table lookup takes seconds, hence the division. For example, 1700000000000
                // ms becomes 1700000000.
                ArrayList tableList = MetaTableHandler.getTableNames(tableName, startTime / 1000, endTime / 1000);
                sb.append("\nThe available Tables are/is \n");
                for (int i = 0; i < tableList.size(); i++) {
                    String table = (String) tableList.get(i);
                    sb.append(table).append("\n");
                }
                sb.append("\nTotal TableList Count is ").append(tableList.size()).append("\n");
        }catch (Exception ex) {
            ex.printStackTrace();
            sb.append("Problem while getting the Table Count for given Time Period . The Error is : ").append(ex.getMessage()).append("\n");
        }
        ioHandler.print(LOGGER, sb.toString());
    }

    protected static void checkAndAddServer(String fileName) throws Exception {
        if (fileName == null) {
            throw new Exception("File name is empty");
        }
        // The extension check is case-sensitive, so "servers.CSV" is rejected.
        if (!fileName.endsWith(".csv")) {
            throw new Exception("Invalid file name -" + fileName + " .It must be in CSV format");
        }
        FileReader fileReader = null;
        CSVReader csvReader = null;
        String[] lineVariables = null;
        File oldName = new File(fileName);
        // A missing file is only logged and the method returns normally, so the console shows
        // nothing for it.
        if (!oldName.exists()) {
            LOGGER.log(Level.INFO, "File Not found -" + fileName);
            return;
        }
        fileReader = new FileReader(fileName);
        csvReader = new CSVReader(fileReader, ',');
        LOGGER.log(Level.INFO, "Going to add servers from file -" + fileName);
        StringBuilder sb = new StringBuilder();
        // Each row is read as the server name in the first column, followed by zero or more UNC
        // share paths.
        while ((lineVariables = csvReader.readNext()) != null) {
            if ((lineVariables != null) && (lineVariables.length > 0)) {
                try {
                    String serverName = lineVariables[0];
                    JSONObject shareObj = new JSONObject();
                    // A row holding only a server name adds all of its shares. Once any extra
                    // column exists, only the listed valid shares are added, so a row whose listed
                    // shares are all rejected adds none.
                    Boolean isAddALLShare = Boolean.TRUE;
                    if (lineVariables.length > 1) {
                        isAddALLShare = Boolean.FALSE;
                    }
                    for (int index = 1; index < lineVariables.length; index++) {
                        String shareName = lineVariables[index].trim();
                        // An entry shorter than two characters, such as the empty column after a
                        // trailing comma, passes isValidShare. getShareType then returns -1 for
                        // it, so it is still dropped.
                        if (isValidShare(shareName, serverName)) {
                            LOGGER.log(Level.INFO, "valid share -" + shareName);
                            int shareType = getShareType(shareName);
                            if ((shareType == 1) || (shareType == 2)) {
                                // Keys are lowercased because getShareIdList compares them against
                                // the lowercased LOCATION of each share.
                                shareObj.put(shareName.toLowerCase(), shareType);
                            }
                        } else {
                            LOGGER.log(Level.INFO, "Invalid share -" + shareName);
                        }
                    }
                    if (serverName != null) {
                        // The already-configured check comes before the inventory check, so a
                        // configured server is reported as present even if it has left
                        // DspComputerGeneralDetails.
                        if (checkServerExist(serverName)) {
                            sb.append(String.format("%25s %50s\n", serverName, "Server Already present"));
                            LOGGER.log(Level.INFO, "server Already present -" + serverName);
                        } else {
                            LOGGER.log(Level.INFO, "Going to add server -" + serverName);
                            if (checkIsValidServer(serverName)) {
                                JSONObject serverObj = new JSONObject();
                                serverObj.put("SERVER_NAME", serverName);
                                // getDomainName throws for a computer whose source is not a
                                // domain. The per-row catch below records that and the loop goes
                                // on.
                                serverObj.put("DOMAIN_NAME", getDomainName(serverName));
                                if (!isAddALLShare) {
                                    serverObj.put("SHARE_OBJ", shareObj);
                                }
                                LOGGER.log(Level.INFO, "Server object is -" + serverObj);
                                HashMap<Object, Object> status = addServer(serverObj);
                                LOGGER.log(Level.INFO, "Status after adding server -" + status);
                                if (status != null && status.containsKey("SUCCESS_MESSAGE")) {
                                    sb.append(String.format("%25s %50s\n", serverName, status.get("SUCCESS_MESSAGE")));
                                } else {
                                    sb.append(String.format("%25s %50s\n", serverName, "Server not configured"));
                                }
                            } else {
                                LOGGER.log(Level.INFO, "Invalid server -" + serverName);
                                sb.append(String.format("%25s %50s\n", serverName, "Invalid server. Server not found on DspComputerGeneralDetails"));
                            }
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while adding server -" + lineVariables[0] + " -", ex);
                    sb.append(String.format("%25s %50s\n", lineVariables[0], "Exception - " + ex.getMessage()));
                }
            }
        }
        // The summary is printed only after every row is done, with one fixed-width line per
        // server.
        ioHandler.println(LOGGER, sb);
        csvReader.close();
        fileReader.close();
        LOGGER.log(Level.INFO, "Server added successfully  -" + fileName);

    }

    /**
     * Classifies a path by splitting on single backslashes; split drops trailing empty strings.
     * "\\fs01\data" gives ["", "", "fs01", "data"], length 4, so 1. "\\fs01\data\hr" gives length
     * 5, so 2. Anything shorter returns -1.
     */
    private static int getShareType(String shareName) {
        if (shareName != null && shareName.length() >= 2) {
            shareName = shareName.toLowerCase();
            String[] subShareNameList = shareName.split("\\\\");
            int len = subShareNameList.length;
            if (len > 4) {
                return 2;
            } else if (len == 4) {
                return 1;
            } else {
                // invalid share
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * A case-insensitive prefix match on "\\" + server + "\". For example, "\\FS01\Data" is valid
     * for server "fs01", while "\\fs02\Data" is not.
     */
    private static boolean isValidShare(String shareName, String serverName) {
        if (shareName != null && shareName.length() >= 2) {
            shareName = shareName.toLowerCase();
            serverName = serverName.toLowerCase();
            if (shareName.startsWith("\\\\" + serverName + "\\")) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Returns null when no inventory row matches serverName; when several match, the first row's
     * source is used. Callers run checkIsValidServer first, so a row normally exists.
     */
    private static String getDomainName(String serverName) throws Exception {
        String domainName = null;
        Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "NAME"), serverName, 0);
        DataObject dObj = CommonUtil.getPersistence().get("DspComputerGeneralDetails", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getFirstRow("DspComputerGeneralDetails");
            Long sourceId = (Long) row.get("SOURCE_ID");
            DspSource source = DspSourceManager.getInstance().getSource(sourceId);
            if (!source.getSourceTypeId().equals(DspSourceType.DOMAIN.toValue())) {
                throw new Exception("invalid server");
            }
            DomainSource ds = (DomainSource) source;
            domainName = ds.getDomainName();
        }
        return domainName;
    }

    /**
     * For every audit server except machine type 3, counts the audit and alert report files in
     * both temp folders. The trailing underscore in each prefix keeps the prefix for id 1 from
     * appearing in names for id 12.
     */
    static void checkProcessedFiles() throws Exception {
        Long[] serverIds = FileServerManager.getInstance().getAuditServerIds();
        if (serverIds != null) {
            for (int index = 0; index < serverIds.length; index++) {
                AuditServerObject obj = FileServerManager.getInstance().getAuditComputerObject(serverIds[index]);
                if (obj.getMachineType() != 3) {
                    String serverName = obj.getAuditServerName();
                    Long serverId = obj.getAuditServerID();
                    ArrayList<String> fileContainList = new ArrayList<String>();
                    fileContainList.add("FapAuditReport_" + serverId.toString() + "_");
                    String displayText = serverName + "----(AuditData in auditTemp)";
                    SupportTroubleshooting.checkFilesCountAndSize(displayText, AUDIT_TEMP_PATH, fileContainList);
                    displayText = serverName + "----(AuditData in auditTempOld)";
                    SupportTroubleshooting.checkFilesCountAndSize(displayText, AUDIT_TEMP_OLD_PATH, fileContainList);
                    fileContainList = new ArrayList<String>();
                    fileContainList.add("FapAlertReport_" + serverId.toString() + "_");
                    displayText = serverName + "----(AlertData in auditTemp)";
                    SupportTroubleshooting.checkFilesCountAndSize(displayText, AUDIT_TEMP_PATH, fileContainList);
                    displayText = serverName + "----(AlertData in auditTempOld)";
                    SupportTroubleshooting.checkFilesCountAndSize(displayText, AUDIT_TEMP_OLD_PATH, fileContainList);
                }
            }
        }
    }

    /**
     * A server can be added only if the computer inventory table holds a row with its name.
     */
    private static Boolean checkIsValidServer(String serverName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "NAME"), serverName, 0);
        DataObject dObj = CommonUtil.getPersistence().get("DspComputerGeneralDetails", criteria);
        if (!dObj.isEmpty()) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Builds the OBJECT_ARRAY entries. Each entry is a share ID plus a fixed currentLevel object.
     * Iteration starts at index 1, so the list's first entry is never included.
     */
    private static JSONArray getShareIdList(Long sourceID, String computerName, Boolean isAddAllShare, JSONObject customShareList) throws JSONException {
        ArrayList<HashMap<String, Object>> shareList = FileSystemAPI.getInstance().getSharesForServer(sourceID, computerName, true, null, null, true);
        JSONArray resultShareList = new JSONArray();
        if (shareList != null && shareList.size() > 0) {
            for (int index = 1; index < shareList.size(); index++) {
                HashMap<String, Object> shareMap = shareList.get(index);
                JSONObject shareObj = new JSONObject();
                shareObj.put("ID", shareMap.get("SHARE_ID"));
                JSONObject currentLevelObj = new JSONObject();
                currentLevelObj.put("OBJECT_NAME", "dsp.File_Audit.server_config.level.ALL");
                currentLevelObj.put("OBJECT_ID", 999);
                shareObj.put("currentLevel", currentLevelObj);
                // In selective mode a share is kept only if its lowercased LOCATION equals one of
                // the lowercased CSV paths, so the match ignores case but needs the full path.
                if (isAddAllShare || (!isAddAllShare && (customShareList.has(shareMap.get("LOCATION").toString().toLowerCase())))) {
                    resultShareList.put(shareObj);
                }
            }
        } else {
            // An empty or null share list is only logged, and an empty array is returned, so the
            // server is still configured without shares.
            LOGGER.warning("[ADD_SERVER_WITH_EMPTY_SHARE_LSIT] - Give server has empty share list - " + computerName);
        }
        return resultShareList;
    }

    /**
     * A row in DspServerConfig with this name means the server is already configured for auditing.
     */
    private static Boolean checkServerExist(String serverName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DspServerConfig", "SERVER_NAME"), serverName, 0);
        DataObject dObj = CommonUtil.getPersistence().get("DspServerConfig", criteria);
        if (!dObj.isEmpty()) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Either lookup failing throws an exception tagged ADD_FILE_SERVER_EXCEPTION.
     * checkAndAddServer catches it per row and shows the message.
     */
    private static HashMap<Object, Object> addServer(JSONObject serverDetails) throws Exception {
        String serverName = serverDetails.getString(AddServerConstants.SERVER_NAME);
        String domainName = serverDetails.getString(AddServerConstants.DOMAIN_NAME);
        Boolean isAddAllShare = Boolean.TRUE;
        JSONObject shareList = new JSONObject();
        // The presence of SHARE_OBJ, not its contents, switches to selective mode, so an empty
        // object selects no shares.
        if (serverDetails.has("SHARE_OBJ")) {
            shareList = serverDetails.getJSONObject("SHARE_OBJ");
            isAddAllShare = Boolean.FALSE;
        }
        Long sourceID = DspDomainManager.getInstance().getSourceIDFromDomainName(domainName);
        if (sourceID == null) {
            throw new Exception("[ADD_FILE_SERVER_EXCEPTION] - Source not configured. Invalid domain name - " + domainName);
        }
        String objectGUID = AgentManager.getInstance().getObjectGUID(serverName, domainName);
        if (objectGUID == null) {
            throw new Exception("[ADD_FILE_SERVER_EXCEPTION] - Object GUID not found. Invalid server name - " + serverName);
        }
        JSONObject serverObj = new JSONObject();
        serverObj.put(AddServerConstants.DOMAIN_NAME, domainName);
        serverObj.put(AddServerConstants.SERVER_NAME, serverName);
        serverObj.put(AddServerConstants.DOMAIN_ID, sourceID);
        serverObj.put(AddServerConstants.SERVER_GUID, objectGUID);
        // Agent installation is turned off for servers added by this tool.
        serverObj.put(AddServerConstants.INSTALL_AGENT, Boolean.FALSE);
        serverObj.put(AddServerConstants.OBJECT_ARRAY, getShareIdList(sourceID, serverName, isAddAllShare, shareList));
        serverObj.put(AddServerConstants.SHARE_ACTION, "ALL");
        // The returned map is read by checkAndAddServer. A SUCCESS_MESSAGE key counts as success,
        // and anything else is reported as "Server not configured".
        return FileServerManager.getInstance().configureWindowsFileServer(serverObj);
    }

    /**
     * DataTables Health Check
     *
     * @param isAuditDataTables
     * @param isAlertTableNeeded
     *
     */
    public static void getDataTablesHealth(boolean isAuditDataTables, boolean isAlertTableNeeded) {
        StringBuilder sb = new StringBuilder();
        try {
            // Time-split tables listed in DspMetaTable come first, followed by each server's main
            // table.
            DataObject dObj = getMetaTableDO(isAuditDataTables, isAlertTableNeeded);
            ArrayList<String> tableList = getTableList(dObj);
            ArrayList<String> mainTableList = getAllMainTableList(isAuditDataTables, isAlertTableNeeded);
            tableList.addAll(mainTableList);
            sb.append("\n");
            for (int i = 0; i < tableList.size(); i++) {
                String tableName = tableList.get(i);
                String ret = SupportTroubleshooting.getRowCount(tableName);
                String msg = "Processing " + tableName;
                // The last step's progress message is replaced with "Completed !!".
                if (i == tableList.size() - 1) {
                    msg = "Completed !!";
                }
                ioHandler.printProgress(msg, tableList.size(), i + 1);
                ioHandler.flush();
                sb.append(String.format("%40s : %s\n", tableName, ret));
            }
            ioHandler.print(LOGGER, sb.toString());
        } catch (Exception ex) {
            // On an exception only the stack trace is written, and the partly built report is not
            // printed.
            ex.printStackTrace();
        }
    }

    /**
     * getMainDataTableCount Check
     *
     * @param isAuditDataTables,isAlertTableNeeded
     *
     */
    public static void getMainDataTableCount(boolean isAuditDataTables, boolean isAlertTableNeeded) {
        // Any table with more than 500000 rows gets a second warning line. For example, a count of
        // 600000 yields both the total line and the warning line.
        final int ROW_COUNT_THRESHOLD = 500000;
        StringBuilder sb = new StringBuilder();
        try {
            ArrayList<String> tableList = getAllMainTableList(isAuditDataTables, isAlertTableNeeded);
            for (int i = 0; i < tableList.size(); i++) {
                String tableName = tableList.get(i);
                String msg = "Processing " + tableName;
                if (i == tableList.size() - 1) {
                    msg = "Completed !!";
                }
                ioHandler.printProgress(msg, tableList.size(), i + 1);
                // Table names come from getAllMainTableList, so each is a fixed prefix plus a
                // numeric server id.
                int count = SupportTroubleshooting.getRowsCount("SELECT COUNT(UNIQUE_ID) FROM "+tableName);
                sb.append(String.format("%40s : %s\n", tableName, "Total Count : " + count));
                if (count > ROW_COUNT_THRESHOLD) {
                    sb.append("\n").append(String.format("%40s : %s\n", tableName, "\t Count is greater than Threshold. The count is " + count));
                }
            }
            ioHandler.print(LOGGER, sb.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Produces "FapAuditReport_<id>" and/or "FapAlertReport_<id>" for each server except machine
     * type 3. When both flags are set, each server's audit name comes before its alert name.
     */
    private static ArrayList<String> getAllMainTableList(boolean isAuditDataTables, boolean isAlertTableNeeded) throws Exception {
        ArrayList<String> tableNameList = new ArrayList<>();
        Long[] serverIds = FileServerManager.getInstance().getAuditServerIds();
        if (serverIds != null) {
            for (int index = 0; index < serverIds.length; index++) {
                AuditServerObject obj = FileServerManager.getInstance().getAuditComputerObject(serverIds[index]);
                if (obj.getMachineType() != 3) {
                    Long serverId = obj.getAuditServerID();
                    if (isAuditDataTables) {
                        tableNameList.add("FapAuditReport_" + serverId.toString());
                    }
                    if (isAlertTableNeeded) {
                        tableNameList.add("FapAlertReport_" + serverId.toString());
                    }
                }
            }
        }
        return tableNameList;
    }

    /**
     * When both flags are set, the two table-name conditions are joined with or, so one query
     * returns both families. This reads through getPersistenceLite rather than getPersistence.
     */
    private static DataObject getMetaTableDO(boolean isAuditDataTables, boolean isAlertTableNeeded) throws Exception {
        Criteria crit = null;
        if (isAuditDataTables) {
            crit = new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), "FAPAuditre", 10);
        }
        if (isAlertTableNeeded) {
            Criteria crit1 = new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), "FapAlertre", 10);
            crit = crit != null ? crit.or(crit1) : crit1;
        }
        DataObject dObj = CommonUtil.getPersistenceLite().get("DspMetaTable", crit);
        return dObj;
    }

    /**
     * Collects LOOKUP_TABLENAME from each DspMetaTable row. A failure part way through is
     * swallowed, and the names gathered so far are returned.
     */
    private static ArrayList<String> getTableList(DataObject dObj) {
        ArrayList<String> tableList = new ArrayList<>();
        try {

            Iterator iter = dObj.getRows("DspMetaTable");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                tableList.add((String) row.get("LOOKUP_TABLENAME"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tableList;
    }

    public static void checkDataTableSchema() {
        ioHandler.print(LOGGER, "Getting Data Table Schema.\n");
        StringBuilder sb = new StringBuilder();
        try {
            // Schema names are matched case-insensitively against every lookup table in
            // DSPMetatable, whether it is an audit or an alert table.
            String query = "SELECT TABLE_NAME,TABLE_SCHEMA FROM INFORMATION_SCHEMA.TABLES where lower(table_name) in (select lower(LOOKUP_TABLENAME) FROM DSPMetatable)";
            sb = SupportTroubleshooting.printQueryOutput(query);
        } catch (Exception ex) {
            ex.printStackTrace();
            ioHandler.print(LOGGER, "Problem while getting Data Table Schema. Error is " + ex.getMessage());
        }
        // The query result goes only to the log, and the console gets a pointer to the log file.
        // If the query fails, the builder is still empty and an empty entry is logged.
        LOGGER.info(sb.toString());
        ioHandler.print("\nThe output is available in the logs ,log name likes SupportTroubleshootinglog_<today>.txt\n");
    }

}
