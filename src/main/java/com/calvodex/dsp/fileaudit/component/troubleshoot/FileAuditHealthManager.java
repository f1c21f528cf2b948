/*
 * Builds a per-server health report for file auditing: each check sets a message key, a severity
 * and placeholder values on a HealthObject held by a ServerHealthObject or AgentHealthObject.
 * getHealthStatus runs the checks first, then turns each HealthObject into a localized row map and
 * wraps the rows as a table through AuditHealthUtil. Server rows cover enable state, last event
 * time, temp folders, shares, and optionally audit and alert tables, profiles and retention. Agent
 * rows come from the agent's own status plus the JSON that troubleshootAgent returns. Checks must
 * run before their rows are built, or rows hold whatever the health objects started with.
 */
package com.calvodex.dsp.fileaudit.component.troubleshoot;

import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.constants.Severity;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditAgentHealthQuery;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditHealthQuery;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.fileaudit.objects.troubleshoot.AgentHealthObject;
import com.calvodex.dsp.fileaudit.objects.troubleshoot.HealthObject;
import com.calvodex.dsp.fileaudit.objects.troubleshoot.ServerHealthObject;
import com.calvodex.dsp.fileaudit.utils.AlertSchedulerUtil;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentAndDriverStatus;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.utils.BackupTableUtil;
import com.calvodex.dsp.framework.utils.FileUtil;
import com.calvodex.dsp.framework.utils.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.json.JSONObject;

public class FileAuditHealthManager {

    private static final Logger       log              = Logger.getLogger(FileAuditHealthManager.class.getName());
    /**
     * Column headings are built once when the class loads and shared by every server and agent
     * table in every response.
     */
    private static ArrayList<HashMap<String,Object>> tableHeadList = AuditHealthUtil.getHeadingList();
    /**
     * Both prefixes are used with the server ID as DB table names, such as FapAuditReport_7 for
     * server 7. With a trailing underscore they also filter temp file names, such as
     * FapAuditReport_7_.
     */
    private static final String AUDIT_TABLE_PREFIX = "FapAuditReport_";
    private static final String ALERT_TABLE_PREFIX = "FapAlertReport_";

    /**
     * Nothing shown changes this base. Each getHealthStatus call copies it and pre-increments the
     * copy, so the ids in one response run 1000001, 1000002 and so on, and the next call starts
     * again from 1000001.
     */
    private static Long tableID = 1000000l;//Health table ids starts with x000000


    /**
     * Returns a map with up to two keys: SERVER, holding the server table and server name, and
     * AGENT, holding one table map per agent. SERVER is left out when the machine type is 3 or the
     * query does not ask for server status. AGENT is left out when agent status is not requested,
     * and holds an empty list when the server has no agents.
     */
    public static HashMap<Object,Object> getHealthStatus(AuditHealthQuery query) throws Exception{

        HashMap<Object, Object> healthResult = new HashMap<Object, Object>();
        // This object decides whether the server section runs (machine type) and whether agent
        // rows are built with the cluster flag. It also supplies the server_name shown.
        AuditServerObject auditServerObj = FileServerManager.getInstance().getAuditComputerObject(query.getServerID());

        //Debug Logs
        log.log(Level.INFO,"<< AUDIT HEALTH >> - Going to get health status for query -"+query.toString());

        // A local copy keeps table ids unique within this response only. The server table takes
        // the first id, and each agent table takes the next one in loop order.
        Long tempTableId=tableID;
        if(auditServerObj.getMachineType()!=3 && query.getCheckServerStatus()){
            HashMap<String, Object> serverHealthResult = new HashMap<String, Object>();
            ServerHealthObject serverObj = new ServerHealthObject(query.getServerID());
            // General checks always run. The audit and alert groups run only when their query
            // flags are set, and getServerHealthData reads the same flags, so the rows it adds are
            // always ones these calls have just filled.
            checkServerHealth(serverObj);

            if(query.getIsAuditDataOnly())
                checkServerAuditHealth(serverObj);
            if(query.getIsAlertDataOnly())
                checkServerAlertHealth(serverObj);
            // Rows are collected after all checks above have run. The pre-increment gives this
            // table 1000001 when it is the first table in the response.
            serverHealthResult.put("details",AuditHealthUtil.getHealthResultInEmberFormat(tableHeadList,getServerHealthData(query,serverObj), ++tempTableId));
            serverHealthResult.put("server_name", auditServerObj.getAuditServerName());
            healthResult.put("SERVER",serverHealthResult);
        }

        if(query.getCheckAgentStatus()){
            // When the server section was skipped, the first agent table gets 1000001; otherwise
            // it gets 1000002.
            Long[] agentIds = AuditHealthUtil.getAgentIds(query.getServerID());
            ArrayList<HashMap<String, Object>> agentDetailList = new ArrayList<HashMap<String, Object>>();
            if(agentIds.length > 0){

                // Computed once for the whole loop, because every agent shares the same server
                // object. When true, each agent also gets the cluster drive row.
                Boolean isCluster = auditServerObj.checkMachineType(5);
                for (int index = 0; index < agentIds.length; index++) {
                    HashMap<String, Object> agentHealthResult = new HashMap<String, Object>();
                    Long agentID = agentIds[index];

                    @NonNull AuditServerObject agentServerObj = FileServerManager.getInstance().getAuditComputerObject(query.getServerID());
                    @NonNull AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentID);
                    AuditAgentHealthQuery.builder(agentID).collectGeneralInfo(true).build();
                    // The request asks the agent for its FileAudit and NetappCollectorAgent
                    // sections. checkAgentHealth reads only the FileAudit section and the
                    // top-level isAgentResponse flag of the reply.
                    JSONObject request = new JSONObject();
                    request.put("FileAudit", true);
                    request.put("NetappCollectorAgent",true);
                    JSONObject result = agentObj.troubleshootAgent(request);



                    // A fresh health object per agent, so no severity or message carries over from
                    // one agent to the next.
                    AgentHealthObject agentHealth = new AgentHealthObject(agentID, isCluster);

                    // Checks run before getAgentHealthData so every row reflects this agent's
                    // reply. A null result is handled inside, mostly by marking the
                    // FileAudit-based rows as needing RPC.
                    checkAgentHealth(agentHealth, result);

                    agentHealthResult.put("details",AuditHealthUtil.getHealthResultInEmberFormat(tableHeadList,getAgentHealthData(query,agentHealth), ++tempTableId));
                    agentHealthResult.put("server_name",agentServerObj.getAuditServerName());
                    agentDetailList.add(agentHealthResult);
                }
            }
            // Added even when the list is empty, so callers can tell that agents were checked but
            // none were found.
            healthResult.put("AGENT", agentDetailList);
        }

        //Debug Logs
        log.log(Level.FINE,"<< AUDIT HEALTH >> - Result of the health is -"+query.toString());
        return healthResult;
    }

    private static HashMap<String,Object> getServerHealthStatus(AuditHealthQuery query){

        HashMap<String,Object> healthResult = new HashMap<String,Object>();
        ServerHealthObject serverObj = new ServerHealthObject(query.getServerID());
        checkServerHealth(serverObj);
        return healthResult;
    }

    /**
     * General server checks that every server report includes; each fills one HealthObject in
     * serverObj and reads no result from the others.
     */
    private static void checkServerHealth(ServerHealthObject serverObj) {
        checkServerEnableStatus(serverObj);
        checkServerLastEventTimeStatus(serverObj);
        checkEventTempStatus(serverObj);
        checkServerShareStatus(serverObj);
    }

    /**
     * Runs the audit-table group; each call fills the object that getServerHealthData later reads
     * under the same audit flag.
     */
    private static void checkServerAuditHealth(ServerHealthObject serverObj) {
        checkServerAuditProfileDetail(serverObj);
        checkServerAuditTableDetail(serverObj);
        checkServerMetaTableDetail(serverObj);
        checkServerBackupMetatTableDetail(serverObj);
        checkServerAuditDataInTemp(serverObj);
        CheckServerArchiveDetail(serverObj);
    }

    /**
     * Runs the alert-table group, in the same way as the audit group but against the alert prefix
     * and alert scheduler settings.
     */
    private static void checkServerAlertHealth(ServerHealthObject serverObj){
        checkServerAlertProfileDetail(serverObj);
        checkServerAlertTableDetail(serverObj);
        checkServerAlertMetaTableDetail(serverObj);
        checkServerAlertDataInTemp(serverObj);
        CheckServerAlertRetentionDetail(serverObj);
    }

    /**
     * Row order here does not reach the output, because the list is sorted by severity before
     * returning.
     */
    private static ArrayList<HashMap<String,Object>> getServerHealthData(AuditHealthQuery query,ServerHealthObject healthObj){

        ArrayList<HashMap<String,Object>> result = new ArrayList<HashMap<String,Object>>();
        result.add(healthObjectToMap(healthObj.getServerDetail()));
        result.add(healthObjectToMap(healthObj.getLastEventDetails()));
        result.add(healthObjectToMap(healthObj.getEventTemp()));
        result.add(healthObjectToMap(healthObj.getShareDetails()));

        // These two blocks must stay in step with the checks called under the same flags in
        // getHealthStatus, or unset health objects would be turned into rows.
        if(query.getIsAuditDataOnly()){
            result.add(healthObjectToMap(healthObj.getAuditProfileDetail()));
            result.add(healthObjectToMap(healthObj.getAuditTable()));
            result.add(healthObjectToMap(healthObj.getAuditMetaTable()));
            result.add(healthObjectToMap(healthObj.getAuditBackupMetaTable()));
            result.add(healthObjectToMap(healthObj.getTempAuditData()));
            result.add(healthObjectToMap(healthObj.getAuditArchiveDetail()));
        }

        if(query.getIsAlertDataOnly()){
            result.add(healthObjectToMap(healthObj.getAlertProfileDetails()));
            result.add(healthObjectToMap(healthObj.getAlertTable()));
            result.add(healthObjectToMap(healthObj.getAlertMetaTable()));
            result.add(healthObjectToMap(healthObj.getTempAlertData()));
            result.add(healthObjectToMap(healthObj.getAlertRetentionDetail()));
        }

        // Sorts so the highest SEVERITY value comes first; the value is cast to Integer, so
        // Severity.toValue must yield an Integer. For equal severities, List.sort keeps the
        // insertion order.
        result.sort(Comparator.<HashMap<String, Object>>comparingInt(entry -> (Integer) entry.get("SEVERITY")).reversed());
        return result;
    }

    /**
     * Rows from AgentHealthObject; all nine standard rows are always present, and the cluster row
     * is added only for cluster servers.
     */
    private static ArrayList<HashMap<String,Object>> getAgentHealthData(AuditHealthQuery query,AgentHealthObject healthObj){

        ArrayList<HashMap<String,Object>> result = new ArrayList<HashMap<String,Object>>();
        result.add(healthObjectToMap(healthObj.getRunningStatus()));
        result.add(healthObjectToMap(healthObj.getBuildNumber()));
        result.add(healthObjectToMap(healthObj.getDriverRunningStatus()));
        result.add(healthObjectToMap(healthObj.getRpcStatus()));
        result.add(healthObjectToMap(healthObj.getHttpStatus()));
        result.add(healthObjectToMap(healthObj.getAgentEventDump()));
        result.add(healthObjectToMap(healthObj.getAgentRawDump()));
        result.add(healthObjectToMap(healthObj.getLastEventFromDriver()));
        result.add(healthObjectToMap(healthObj.getAgentLastSyncResult()));
        if(healthObj.isCluster())
            result.add(healthObjectToMap(healthObj.getClusterDriveMountedServer()));

        // Same descending severity sort as the server rows, so the most serious agent findings
        // head the table.
        result.sort(Comparator.<HashMap<String, Object>>comparingInt(entry -> (Integer) entry.get("SEVERITY")).reversed());

        return result;
    }

    //method to convert each object into Map<String,Object>
    private static HashMap<String,Object> healthObjectToMap(HealthObject obj){

        // NAME and MESSAGE hold message keys and are resolved through the current resource bundle.
        // The raw key stays hidden from the row, while DETAILS carries the placeholder JSON
        // unchanged.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap<String,Object> result = new HashMap<String,Object>();

        result.put("NAME",rb.getString(obj.getName()));
        result.put("SEVERITY", obj.getSeverity().toValue());

        //replacing {n} placeholders in the message with the additional data
        String message = rb.getString(obj.getMessage());
        JSONObject additionalData = obj.getAdditionalDetail();

        // Matches only single-digit placeholders {0} to {9}; a {10} in a bundle text would not be
        // matched and would stay as written.
        Pattern pattern = Pattern.compile("\\{\\d\\}");
        Matcher matcher = pattern.matcher(message);
        // The matcher walks the original resolved text, while replace swaps every copy of a
        // placeholder in the working message. For "{0} of {1}" with {0}=3 and {1}=5 the result is
        // "3 of 5", and a placeholder with no key becomes an empty string.
        while (matcher.find()){
            String replacePattern = matcher.group();
            message = message.replace(replacePattern,additionalData.has(replacePattern) ? additionalData.get(replacePattern).toString() : "");
        }
        result.put("MESSAGE",message);
        result.put("DETAILS", additionalData);
        return result;
    }

    /**
     * The retention setting comes from the alert scheduler. A null alertLife means no retention is
     * set (ATTENTION); otherwise any alert meta table older than the retention plus two is
     * CRITICAL.
     */
    private static void CheckServerAlertRetentionDetail(ServerHealthObject serverObj){
        HealthObject obj = serverObj.getAlertRetentionDetail();
        HashMap schMap = AlertSchedulerUtil.viewAlertScheduler();
        // The raw HashMap returns Object, so this cast assumes the scheduler stores alertLife as a
        // Long.
        Long alertLife = (Long)schMap.get("alertLife");

        JSONObject additionalData = new JSONObject();
        // Stored before the plus-two shift, so the message shows the configured retention. With
        // org.json, putting a null value removes the key, so {0} then renders as empty.
        additionalData.put("{0}", alertLife);
        obj.setAdditionalDetail(additionalData);

        if (alertLife != null) {
            String message = "dsp.audit.health.alert_retention.no_problem";
            obj.setMessage(message);
            obj.setSeverity(Severity.NO_PROBLEM);
            //looking for tables older than the retention period plus two
            alertLife = alertLife + 2;
            // With a retention of 30, tables are looked up with 32. The two extra units keep
            // tables that are only just past the limit from being flagged.
            ArrayList<String> tableList = AuditHealthUtil.getAlertMetaTableList(alertLife);
            if (tableList.size() > 0) {
                message = "dsp.audit.health.alert_retention.critical";
                obj.setMessage(message);
                obj.setSeverity(Severity.CRITICAL);
            }
        } else {
            String message = "dsp.audit.health.alert_retention.attention";
            obj.setMessage(message);
            obj.setSeverity(Severity.ATTENTION);
        }
    }

    /**
     * Archive settings come from the backup table utility. Backup off gives ATTENTION; backup on
     * gives NO_PROBLEM unless tables older than the period plus one are found, which gives
     * CRITICAL.
     */
    private static void CheckServerArchiveDetail(ServerHealthObject serverObj){
        HealthObject obj = serverObj.getAuditArchiveDetail();
        HashMap archiveDetail = BackupTableUtil.getBackUpTableSettings();
        // TIME_PERIOD and IS_BACKUP are cast straight from the raw map, so they must be stored as
        // Long and Boolean.
        Long timePeriod = (Long)archiveDetail.get("TIME_PERIOD");
        Boolean isBackup = (Boolean)archiveDetail.get("IS_BACKUP");
        JSONObject additionalData = new JSONObject();
        additionalData.put("{0}", timePeriod);
        additionalData.put("{1}", isBackup);

        obj.setAdditionalDetail(additionalData);

        // Unboxing here requires IS_BACKUP to be present in the settings map.
        if(isBackup) {
            String message = "dsp.audit.health.archive.no_problem";
            obj.setMessage(message);
            obj.setSeverity(Severity.NO_PROBLEM);
            //looking for tables older than the archive period plus one
            if(timePeriod!=null){
                timePeriod = timePeriod+1;
                // With a period of 6, tables are looked up with 7, and any returned table means
                // archiving has fallen behind. A null period leaves the NO_PROBLEM result
                // unchanged.
                ArrayList<String> tablesList = AuditHealthUtil.getMetaTables(timePeriod, true);
                if(tablesList.size()>0) {
                    message = "dsp.audit.health.archive.critical";
                    obj.setMessage(message);
                    obj.setSeverity(Severity.CRITICAL);
                }
            }
        }else{
            String message="dsp.audit.health.archive.attention";
            obj.setMessage(message);
            obj.setSeverity(Severity.ATTENTION);
        }
    }

    /**
     * Counts pending audit temp files for this server. Below 500 is NO_PROBLEM, 500 to 2999 is
     * ATTENTION, and 3000 or more is CRITICAL; for example, 750 files gives ATTENTION.
     */
    private static void checkServerAuditDataInTemp(ServerHealthObject serverObj){
        Long count = getFileCount(serverObj.getServerID(),true);

        HealthObject obj = serverObj.getTempAuditData();
        JSONObject additionalData = new JSONObject();
        additionalData.put("{0}", count.toString());
        obj.setAdditionalDetail(additionalData);

        if(count < 500){
            String message = "dsp.audit.health.audit_temp.no_problem";
            obj.setMessage(message);
            obj.setSeverity(Severity.NO_PROBLEM);
        }else if (count < 3000){
            String message = "dsp.audit.health.audit_temp.attention";
            obj.setMessage(message);
            obj.setSeverity(Severity.ATTENTION);
        }else{
            String message = "dsp.audit.health.audit_temp.critical";
            obj.setMessage(message);
            obj.setSeverity(Severity.CRITICAL);
        }

    }

    /**
     * Same thresholds as the audit temp check, but counts files carrying the alert prefix.
     */
    private static void checkServerAlertDataInTemp(ServerHealthObject serverObj){
        Long count = getFileCount(serverObj.getServerID(),false);

        HealthObject obj = serverObj.getTempAlertData();
        JSONObject additionalData = new JSONObject();
        additionalData.put("{0}", count.toString());
        obj.setAdditionalDetail(additionalData);

        if(count < 500){
            String message = "dsp.audit.health.alert_temp.no_problem";
            obj.setMessage(message);
            obj.setSeverity(Severity.NO_PROBLEM);
        }else if (count < 3000){
            String message = "dsp.audit.health.alert_temp.attention";
            obj.setMessage(message);
            obj.setSeverity(Severity.ATTENTION);
        }else{
            String message = "dsp.audit.health.alert_temp.critical";
            obj.setMessage(message);
            obj.setSeverity(Severity.CRITICAL);
        }

    }

    /**
     * Returns 0 when the folder scan throws, so a read failure reports the lowest, NO_PROBLEM band
     * in the callers.
     */
    private static Long getFileCount(Long serverID, Boolean isAudit){
        ArrayList<String> fileContainList = new ArrayList<String>();
        // The trailing underscore keeps server 1 from matching names that belong to server 12: the
        // filter is FapAuditReport_1_, not FapAuditReport_1.
        fileContainList.add((isAudit? AUDIT_TABLE_PREFIX : ALERT_TABLE_PREFIX)+serverID.toString()+"_");


        // The folder is resolved from the server.home system property on each call, under Tmp and
        // then auditTemp.
        String tempPath=System.getProperty("server.home")+File.separator+"Tmp"+File.separator+ "auditTemp";
        Long count=0l;
        try {
            // Integer.MAX_VALUE is passed as the limit argument so the scan is not cut short by a
            // small bound.
            HashMap<String,Object> fileSizeCountMap = FileUtil.getFilesCountAndSize(tempPath, fileContainList, Integer.MAX_VALUE);
            count=(Long)fileSizeCountMap.get("fileCount");
        } catch (Exception e) {

        }
        return count;
    }

    /**
     * The backup meta table row is informational: it reports count and time range, and its
     * severity is NO_PROBLEM in every case.
     */
    private static void checkServerBackupMetatTableDetail(ServerHealthObject serverObj){
        String tableName = getAuditTableName(serverObj.getServerID());
        Integer count = AuditHealthUtil.getBackupMetaTableCount(tableName);
        Long startTime = AuditHealthUtil.getBackupMetaTableStartTime(tableName);
        Long endTime = AuditHealthUtil.getBackupMetaTableEndTime(tableName);
        HealthObject obj = serverObj.getAuditBackupMetaTable();

        String message = "dsp.audit.health.backup_meta_table.detail";
        JSONObject additionalData = new JSONObject();
        additionalData.put("{0}", count.toString());
        additionalData.put("{1}", getFormatedTime(startTime));
        additionalData.put("{2}", getFormatedTime(endTime));
        // A zero count switches to the no-table message, and start and end still go through
        // getFormatedTime, which turns null into 0.
        if(count == 0)
            message = "dsp.audit.health.backup_meta_table.no_table";
        obj.setMessage(message);
        obj.setSeverity(Severity.NO_PROBLEM);//by default meta table status is no problem
        obj.setAdditionalDetail(additionalData);
    }

    /**
     * Reports count and time range for the audit meta tables under the plain audit table name. The
     * severity is NO_PROBLEM whatever the values.
     */
    private static void checkServerMetaTableDetail(ServerHealthObject serverObj){
        String tableName = getAuditTableName(serverObj.getServerID());
        Integer count = AuditHealthUtil.getMetaTableCount(tableName);
        Long startTime = AuditHealthUtil.getMetaTableStartTime(tableName);
        Long endTime = AuditHealthUtil.getMetaTableEndTime(tableName);
        HealthObject obj = serverObj.getAuditMetaTable();

        String message = "dsp.audit.health.meta_table.detail";
        JSONObject additionalData = new JSONObject();
        additionalData.put("{0}", count.toString());
        additionalData.put("{1}", getFormatedTime(startTime));
        additionalData.put("{2}", getFormatedTime(endTime));
        if(count == 0)
            message = "dsp.audit.health.meta_table.no_table";
        obj.setMessage(message);
        obj.setSeverity(Severity.NO_PROBLEM);//by default meta table status is no problem
        obj.setAdditionalDetail(additionalData);
    }

    //formats the given time, treating null as 0l
    private static String getFormatedTime(Long time){

        // Values below 10^10 are taken as seconds and multiplied by 1000; larger ones are taken as
        // milliseconds. For example, 1,500,000,000 becomes 1,500,000,000,000, while a value
        // already in milliseconds passes unchanged, and null or 0 formats the zero instant.
        if(time == null)
            time = 0l;

        //converting seconds into milliseconds
        if(time < 10000000000l)
            time = time*1000;

       return TimeUtil.formatDate(time);
    }

    /**
     * Same lookups as the audit meta check, run against the alert table name; the message keys are
     * shared with the audit meta row.
     */
    private static void checkServerAlertMetaTableDetail(ServerHealthObject serverObj){
        String tableName = getAlertTableName(serverObj.getServerID());
        Integer count = AuditHealthUtil.getMetaTableCount(tableName);
        Long startTime = AuditHealthUtil.getMetaTableStartTime(tableName);
        Long endTime = AuditHealthUtil.getMetaTableEndTime(tableName);
        HealthObject obj = serverObj.getAlertMetaTable();

        String message = "dsp.audit.health.meta_table.detail";
        JSONObject additionalData = new JSONObject();
        additionalData.put("{0}", count.toString());
        additionalData.put("{1}", getFormatedTime(startTime));
        additionalData.put("{2}", getFormatedTime(endTime));
        if(count == 0)
            message = "dsp.audit.health.meta_table.no_table";
        obj.setMessage(message);
        obj.setSeverity(Severity.NO_PROBLEM);//by default meta table status is no problem
        obj.setAdditionalDetail(additionalData);
    }

    /**
     * AuditHealthUtil decides message, status and details for the audit table. Here the results
     * are only copied, so their map keys must match exactly.
     */
    private static void checkServerAuditTableDetail(ServerHealthObject serverObj){
        HashMap<String,Object> detail = AuditHealthUtil.getTableStatus(getAuditTableName(serverObj.getServerID()),true);
        HealthObject obj = serverObj.getAuditTable();
        obj.setMessage((String) detail.get("Message"));
        obj.setSeverity((Severity) detail.get("Status"));
        obj.setAdditionalDetail((JSONObject) detail.get("additionalDetail"));
    }

    /**
     * Alert counterpart of the table status check, passing false to select the alert variant.
     */
    private static void checkServerAlertTableDetail(ServerHealthObject serverObj){
        HashMap<String,Object> detail = AuditHealthUtil.getTableStatus(getAlertTableName(serverObj.getServerID()),false);
        HealthObject obj = serverObj.getAlertTable();
        obj.setMessage((String) detail.get("Message"));
        obj.setSeverity((Severity) detail.get("Status"));
        obj.setAdditionalDetail((JSONObject) detail.get("additionalDetail"));
    }

    /**
     * One or more enabled audit profiles is NO_PROBLEM with the count as {0}. Zero is CRITICAL and
     * sets no additional detail, so this object keeps whatever detail it had before.
     */
    private static void checkServerAuditProfileDetail(ServerHealthObject serverObj){
        Integer count = AuditHealthUtil.getEnabledProfileCount(serverObj.getServerID(),true);
        HealthObject obj = serverObj.getAuditProfileDetail();
        if(count > 0){
            String message = "dsp.audit.health.audit_profile.no_problem";
            JSONObject additionalData = new JSONObject();
            additionalData.put("{0}", count.toString());
            obj.setMessage(message);
            obj.setSeverity(Severity.NO_PROBLEM);
            obj.setAdditionalDetail(additionalData);
        }else{
            String message = "dsp.audit.health.audit_profile.critical";
            obj.setMessage(message);
            obj.setSeverity(Severity.CRITICAL);
        }
    }

    /**
     * Same rule as the audit profile check, counting alert profiles instead.
     */
    private static void checkServerAlertProfileDetail(ServerHealthObject serverObj){
        Integer count = AuditHealthUtil.getEnabledProfileCount(serverObj.getServerID(),false);
        HealthObject obj = serverObj.getAlertProfileDetails();
        if(count > 0){
            String message = "dsp.audit.health.alert_profile.no_problem";
            JSONObject additionalData = new JSONObject();
            additionalData.put("{0}", count.toString());
            obj.setMessage(message);
            obj.setSeverity(Severity.NO_PROBLEM);
            obj.setAdditionalDetail(additionalData);
        }else{
            String message = "dsp.audit.health.alert_profile.critical";
            obj.setMessage(message);
            obj.setSeverity(Severity.CRITICAL);
        }
    }

    /**
     * The six share counts fill placeholders {0} to {5}. The key names must match those
     * AuditHealthUtil puts in the map, including the capital L in Local_file.
     */
    private static void checkServerShareStatus(ServerHealthObject serverObj){
        HashMap<String,Integer> shareInfo = AuditHealthUtil.getServerShareInfo(serverObj.getServerID());
        HealthObject obj = serverObj.getShareDetails();
        JSONObject additionalData = new JSONObject();
        additionalData.put("{0}",shareInfo.get("share"));
        additionalData.put("{1}",shareInfo.get("subShare"));
        additionalData.put("{2}",shareInfo.get("local_folder"));
        additionalData.put("{3}",shareInfo.get("Local_file"));
        additionalData.put("{4}",shareInfo.get("configuredSharedFolder"));
        additionalData.put("{5}",shareInfo.get("totalShare"));
        obj.setAdditionalDetail(additionalData);

        //Here we are not checking anything according to count so, by default we will set it as no problem
        String message = "dsp.audit.health.share.no_problem";
        obj.setMessage(message);
        obj.setSeverity(Severity.NO_PROBLEM);
    }

    /**
     * Counts every file (no name filter) in Tmp/event_temp under server.home. Below 1000 is
     * NO_PROBLEM, 1000 to 9999 is TROUBLE, and 10000 or more is CRITICAL.
     */
    private static void checkEventTempStatus(ServerHealthObject serverObj){
        Long fileCount = 0l;
        try {
            String location = System.getProperty("server.home")+File.separator+"Tmp"+File.separator+ "event_temp";
            HashMap fileSizeCountMap = FileUtil.getFilesCountAndSize(location, null, Integer.MAX_VALUE);
            fileCount = (Long)fileSizeCountMap.get("fileCount");
        }catch (Exception ex){
            // The error is logged and the count stays 0, so a failed scan shows as NO_PROBLEM.
            log.log(Level.SEVERE,"Error while getting event temp file count -",ex);
        }

        HealthObject obj = serverObj.getEventTemp();

        JSONObject additionalData = new JSONObject();
        additionalData.put("{0}", fileCount);
        obj.setAdditionalDetail(additionalData);

        if(fileCount < 1000)
        {
            String message = "dsp.audit.health.event_temp.no_problem";
            obj.setMessage(message);
            obj.setSeverity(Severity.NO_PROBLEM);
        }else if (fileCount < 10000)
        {
            String message = "dsp.audit.health.event_temp.trouble";
            obj.setMessage(message);
            obj.setSeverity(Severity.TROUBLE);
        }else
        {
            String message = "dsp.audit.health.event_temp.critical";
            obj.setMessage(message);
            obj.setSeverity(Severity.CRITICAL);
        }
    }

    /**
     * Grades the age of the server's last event against the server clock: under 4 hours is
     * NO_PROBLEM, under 2 days ATTENTION, under 7 days TROUBLE, and older CRITICAL.
     */
    private static void checkServerLastEventTimeStatus(ServerHealthObject serverObj){
        AuditServerObject auditObj = FileServerManager.getInstance().getAuditComputerObject(serverObj.getServerID());
        HealthObject obj = serverObj.getLastEventDetails();

        Long oneHourInMilli = 60l*60l*1000l;
        Long oneDaysInMilli = 24l*oneHourInMilli;
        Long currentTime = System.currentTimeMillis();
        // A null last event time becomes 0, which later falls through to the critical-without-time
        // branch.
        Long lastEventTime = auditObj.getLastEventTime()==null ? 0l : auditObj.getLastEventTime();
        //Here we will be getting last event time in seconds so, converting it into milli
        lastEventTime = lastEventTime*1000;
        JSONObject additionalData = new JSONObject();
        // The value is already in milliseconds here, so getFormatedTime multiplies again only for
        // stored values below 10^7 seconds.
        additionalData.put("{0}", getFormatedTime(lastEventTime));
        obj.setAdditionalDetail(additionalData);

        // For an event 30 hours old, the first test fails (older than 4 hours) and the second
        // passes (within 2 days), giving ATTENTION.
        if(lastEventTime > (currentTime - (4*oneHourInMilli)))
        {
            String message = "dsp.audit.health.last_event_time.no_problem";
            obj.setMessage(message);
            obj.setSeverity(Severity.NO_PROBLEM);
        }else if (lastEventTime > (currentTime - (2*oneDaysInMilli)))
        {
            String message = "dsp.audit.health.last_event_time.attention";
            obj.setMessage(message);
            obj.setSeverity(Severity.ATTENTION);
        }else if (lastEventTime > (currentTime - (7*oneDaysInMilli)))
        {
            String message = "dsp.audit.health.last_event_time.trouble";
            obj.setMessage(message);
            obj.setSeverity(Severity.TROUBLE);
        }else if (lastEventTime > 1000000) //if time is greater than 01-01-1970 ,then we will show critical error with time
        {
            String message = "dsp.audit.health.last_event_time.critical";
            obj.setMessage(message);
            obj.setSeverity(Severity.CRITICAL);
        }else//if last event time is 01-01-1970 then we will show message without time
        {
            String message = "dsp.audit.health.last_event_time.critical_without_time";
            obj.setMessage(message);
            obj.setSeverity(Severity.CRITICAL);
        }
    }

    /**
     * A disabled server is CRITICAL, because all other server rows depend on it collecting events.
     */
    private static void checkServerEnableStatus(ServerHealthObject serverObj){
        AuditServerObject auditObj = FileServerManager.getInstance().getAuditComputerObject(serverObj.getServerID());
        HealthObject  obj = serverObj.getServerDetail();
        if(auditObj.isEnabled()) {
            String message = "dsp.audit.health.server_is_enabled";
            obj.setMessage(message);
            obj.setSeverity(Severity.NO_PROBLEM);
        }
        else {
            String message = "dsp.audit.health.server_is_disbaled";
            obj.setMessage(message);
            obj.setSeverity(Severity.CRITICAL);
        }
    }

    /**
     * StringBuffer appends the Long as its decimal text, so server 7 gives FapAuditReport_7.
     */
    private static String getAuditTableName(Long serverID){
        //DB table name format
        return new StringBuffer().append(AUDIT_TABLE_PREFIX).append(serverID).toString();
    }

    private static String getAlertTableName(Long serverID){
        //DB table name format
        return new StringBuffer().append(ALERT_TABLE_PREFIX).append(serverID).toString();
    }

    /**
     * The running, RPC, driver and build checks always run, using AgentManager data or the
     * top-level reply. The remaining five need the reply's FileAudit section.
     */
    private static void checkAgentHealth(AgentHealthObject agentHealth, JSONObject result) {

        checkAgentRunningStatus(agentHealth);
        checkRPCStatus(agentHealth, result);
        checkDriverRunningStatus(agentHealth, result);
        checkBuildNumberStatus(agentHealth, result);
        // optJSONObject returns null when FileAudit is not a JSON object, and that null is what
        // the section checks receive.
        if (result != null && result.has("FileAudit")) {
            JSONObject fileauditAgent = result.optJSONObject("FileAudit");
            checkHTTPStatus(agentHealth, fileauditAgent);
            checkEventDumpStatus(agentHealth, fileauditAgent);
            checkRawEventDumpStatus(agentHealth, fileauditAgent);
            checkLastEventFromDriver(agentHealth, fileauditAgent);
            checkAgentLastSyncStatus(agentHealth, fileauditAgent);
        }else {
            // Without a FileAudit section these five rows cannot be judged, so each is set to
            // ATTENTION with the RPC-needed message and no placeholder data.
            setRPCNeededMessgae(agentHealth.getHttpStatus());
            setRPCNeededMessgae(agentHealth.getAgentEventDump());
            setRPCNeededMessgae(agentHealth.getAgentRawDump());
            setRPCNeededMessgae(agentHealth.getLastEventFromDriver());
            setRPCNeededMessgae(agentHealth.getAgentLastSyncResult());
        }
    }

    /**
     * Shared by the five FileAudit-dependent rows; it sets message and severity only, leaving any
     * additional detail untouched.
     */
    private static void setRPCNeededMessgae(@NonNull HealthObject obj) {
        String message = "dsp.fileaudit.health.agent.rpc_communication_needed";
        obj.setMessage(message);
        obj.setSeverity(Severity.ATTENTION);
    }

    /**
     * Compares two times reported by the agent, so clock skew between agent and server does not
     * change the elapsed value. A missing sync block or time is TROUBLE.
     */
    private static void checkAgentLastSyncStatus(AgentHealthObject agentHealth, JSONObject result) {

        HealthObject obj = agentHealth.getAgentLastSyncResult();

        JSONObject driverEvent = result.optJSONObject("LastSyncStatus");

        if(!result.has("LastSyncStatus")){
            String message = "dsp.fileaudit.health.agent.sync_trouble";
            obj.setMessage(message);
            obj.setSeverity(Severity.TROUBLE);
        }else if(driverEvent.has("time")){

            // optLong falls back to 0 when a field is absent or not numeric; a missing currentTime
            // would make the elapsed value negative and so count as recent.
            Long time = driverEvent.optLong("time",0l);//getting event time as long
            Long currentTimeInAgent = driverEvent.optLong("currentTime",0l);//getting currentTime as long

            // Despite the name, this is elapsed milliseconds: currentTime 20,000,000 and time
            // 5,000,000 give 15,000,000 ms, which is above the 10,800,000 ms limit.
            Long lastSyncBeforeInMinute = currentTimeInAgent - time;

            JSONObject additionalData = new JSONObject();
            // Shown as the server's now minus the agent-measured gap, which turns that gap into a
            // time on the server's clock.
            additionalData.put("{0}",getFormatedTime(System.currentTimeMillis()-lastSyncBeforeInMinute));
            obj.setAdditionalDetail(additionalData);

            Long oneMinute = 60l*1000l;
            // Three hours is 3×60 minutes of 60,000 ms each, 10,800,000 ms; anything above it is
            // CRITICAL under the attention key.
            if(lastSyncBeforeInMinute <= (3*60*oneMinute)){// last sync within 3 hours

                String message = "dsp.fileaudit.health.agent.sync_no_problem";
                obj.setMessage(message);
                obj.setSeverity(Severity.NO_PROBLEM);
            }else{
                String message = "dsp.fileaudit.health.agent.sync_attention";
                obj.setMessage(message);
                obj.setSeverity(Severity.CRITICAL);//last sync greater than 3 hours
            }
        }else{
            String message = "dsp.fileaudit.health.agent.sync_trouble";
            obj.setMessage(message);
            obj.setSeverity(Severity.TROUBLE);//time not found would happen
        }
    }

    /**
     * Reads the driver status from AgentManager, not from the troubleshoot reply. Installed and
     * running is NO_PROBLEM; not running or not installed is CRITICAL.
     */
    private static void checkDriverRunningStatus(AgentHealthObject agentHealth, JSONObject result) {

        HealthObject obj = agentHealth.getDriverRunningStatus();

        try {
            AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentHealth.getAgentID());

            if (agentObj.getIsAgentInstalled()) {

                String stauts = agentObj.getDriverStatus();

                // Status is held as a string, so the enum value is converted to text before
                // comparing.
                if (stauts.equals(AgentAndDriverStatus.DRIVER_RUNNING.toValue().toString())) {
                    String message = "dsp.fileaudit.health.agent.driver_running";
                    obj.setMessage(message);
                    obj.setSeverity(Severity.NO_PROBLEM);
                } else {
                    String message = "dsp.fileaudit.health.agent.driver_not_running";
                    obj.setMessage(message);
                    obj.setSeverity(Severity.CRITICAL);
                }

            } else {
                String message="dsp.fileaudit.health.agent.driver_not_installed";
                obj.setMessage(message);
                obj.setSeverity(Severity.CRITICAL);
            }

        }catch (Exception e){
            // Any failure while reading the agent object gives TROUBLE with the internal-error
            // message instead of stopping the whole report.
            log.log(Level.SEVERE, "<< AUDIT HEALTH >> -- Exception while getting dirver running health", e);

            String message = "dsp.fileaudit.health.agent.internal_error";
            obj.setMessage(message);
            obj.setSeverity(Severity.TROUBLE);
        }
    }

    /**
     * Ages the driver's last event against the server clock: under 10 minutes is NO_PROBLEM, under
     * 12 hours ATTENTION, under 2 days TROUBLE, and older CRITICAL.
     */
    private static void checkLastEventFromDriver(AgentHealthObject agentHealth, JSONObject result) {


        HealthObject obj = agentHealth.getLastEventFromDriver();

        JSONObject driverEvent = result.optJSONObject("lastEventFromDriver");

        // A missing block or missing OriginatingTime is CRITICAL and sets no additional detail.
        if(driverEvent == null || !driverEvent.has("OriginatingTime")){
            String message = "dsp.fileaudit.health.agent.no_event_received_from_driver";
            obj.setMessage(message);
            obj.setSeverity(Severity.CRITICAL);
        }else if(driverEvent.has("OriginatingTime")){


            Long time = driverEvent.optLong("OriginatingTime",0l);
            Long currentTime = System.currentTimeMillis();

            Long oneMinute = 60l*1000l;

            // An event 30 minutes old fails the 10-minute test but passes the 720-minute (12 hour)
            // test, giving ATTENTION.
            if(time+10*oneMinute >currentTime) {//last event from driver within 10 minuts from now

                String message = "dsp.fileaudit.health.agent.driver_event_no_problem";
                obj.setMessage(message);
                obj.setSeverity(Severity.NO_PROBLEM);
            }else if(time+720*oneMinute >currentTime) {//last event from driver with in  12 hours from now

                String message = "dsp.fileaudit.health.agent.driver_event_attention";
                obj.setMessage(message);
                obj.setSeverity(Severity.ATTENTION);
            }else if(time+2880*oneMinute >currentTime) {//last event from driver within 2 days

                String message = "dsp.fileaudit.health.agent.driver_event_trouble";
                obj.setMessage(message);
                obj.setSeverity(Severity.TROUBLE);
            }else {//critical or greated than 2 days

                String message = "dsp.fileaudit.health.agent.driver_event_critical";
                obj.setMessage(message);
                obj.setSeverity(Severity.CRITICAL);
            }

            // Set after grading, and only in this branch, so the formatted time always goes with a
            // graded result.
            JSONObject additionalData = new JSONObject();
            additionalData.put("{0}",getFormatedTime(time));
            obj.setAdditionalDetail(additionalData);
        }else{
            String message = "dsp.fileaudit.health.agent.no_event_received_from_driver";
            obj.setMessage(message);
            obj.setSeverity(Severity.CRITICAL);
        }
    }

    /**
     * A count of -1 means the reply was null or had no readable rawEventDumpCount, and gives
     * TROUBLE. Otherwise, below 100 is NO_PROBLEM, 100 to 499 ATTENTION, and 500 or more CRITICAL.
     */
    private static void checkRawEventDumpStatus(AgentHealthObject agentHealth, JSONObject result) {


        HealthObject obj = agentHealth.getAgentRawDump();

        // optInt returns -1 both for a missing key and for a value it cannot read as an int.
        Integer count = result != null ? result.optInt("rawEventDumpCount",-1) : -1;

        JSONObject additionalData = new JSONObject();
        additionalData.put("{0}",count);
        obj.setAdditionalDetail(additionalData);

        if(count == -1){
            String message = "dsp.fileaudit.health.agent.raw_event_dump_trouble_getting_count";
            obj.setMessage(message);
            obj.setSeverity(Severity.TROUBLE);
        }else if(count < 100){
            String message = "dsp.fileaudit.health.agent.raw_event_dump_no_problem";
            obj.setMessage(message);
            obj.setSeverity(Severity.NO_PROBLEM);
        }else if(count < 500){
            String message = "dsp.fileaudit.health.agent.raw_event_dump_attention";
            obj.setMessage(message);
            obj.setSeverity(Severity.ATTENTION);
        }else{
            String message = "dsp.fileaudit.health.agent.raw_event_dump_critical";
            obj.setMessage(message);
            obj.setSeverity(Severity.CRITICAL);
        }
    }

    /**
     * Same structure as the raw dump check, with a wider band: below 100 is NO_PROBLEM, 100 to
     * 1999 ATTENTION, and 2000 or more CRITICAL; for example, 1500 gives ATTENTION.
     */
    private static void checkEventDumpStatus(AgentHealthObject agentHealth, JSONObject result) {

        HealthObject obj = agentHealth.getAgentEventDump();

        Integer count = result != null ? result.optInt("EventDumpCount",-1) : -1;

        JSONObject additionalData = new JSONObject();
        additionalData.put("{0}",count);
        obj.setAdditionalDetail(additionalData);

        if(count == -1){
            String message = "dsp.fileaudit.health.agent.event_dump_trouble_getting_count";
            obj.setMessage(message);
            obj.setSeverity(Severity.TROUBLE);
        }else if(count < 100){
            String message = "dsp.fileaudit.health.agent.event_dump_no_problem";
            obj.setMessage(message);
            obj.setSeverity(Severity.NO_PROBLEM);
        }else if(count < 2000){
            String message = "dsp.fileaudit.health.agent.event_dump_attention";
            obj.setMessage(message);
            obj.setSeverity(Severity.ATTENTION);
        }else{
            String message = "dsp.fileaudit.health.agent.event_dump_critical";
            obj.setMessage(message);
            obj.setSeverity(Severity.CRITICAL);
        }

    }

    /**
     * Compares the server's build number with the Build value in the agent's registry details. Any
     * mismatch counts as an outdated agent and is CRITICAL.
     */
    private static void checkBuildNumberStatus(AgentHealthObject agentHealth, JSONObject result) {

        HealthObject obj = agentHealth.getBuildNumber();

        try {
            AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentHealth.getAgentID());


            // equals is called on the server build number, so that value must be present; any
            // exception lands in the catch below.
            if (agentObj.getServerREBuildNumber().equals(agentObj.getAgentRegistryDetails("Build"))) {

                String message = "dsp.fileaudit.health.agent.latest_build_installed";
                obj.setMessage(message);
                obj.setSeverity(Severity.NO_PROBLEM);
            } else {
                String message = "dsp.fileaudit.health.agent.outdated_agent";
                obj.setMessage(message);
                obj.setSeverity(Severity.CRITICAL);
            }


        } catch (Exception e){
            // A failure here gives TROUBLE with the internal-error message, so a missing build
            // value does not stop the other agent rows.
            log.log(Level.SEVERE, "<< AUDIT HEALTH >> -- Exception while getting agent installed build version detail", e);

            String message = "dsp.fileaudit.health.agent.internal_error";
            obj.setMessage(message);
            obj.setSeverity(Severity.TROUBLE);
        }

    }

    /**
     * Only the reply's HTTP.isSuccess flag decides the result; true is NO_PROBLEM and anything
     * else TROUBLE.
     */
    private static void checkHTTPStatus(AgentHealthObject agentHealth, JSONObject result) {

        HealthObject obj = agentHealth.getHttpStatus();

        JSONObject http = result.optJSONObject("HTTP");

        // optBoolean returns false when the flag is missing, which leads to TROUBLE.
        if (http.optBoolean("isSuccess")) {
            String message = "dsp.fileaudit.health.agent.http_no_problem";
            obj.setMessage(message);
            obj.setSeverity(Severity.NO_PROBLEM);
        } else {
            http.optString("MESSAGE", "dsp.fileaudit.health.agent.http_trouble");

            String message = "dsp.fileaudit.health.agent.http_trouble";
            obj.setMessage(message);
            obj.setSeverity(Severity.TROUBLE);
        }
    }

    /**
     * Uses only the top-level isAgentResponse flag of the troubleshoot reply; a null reply or a
     * false or missing flag gives ATTENTION.
     */
    private static void checkRPCStatus(AgentHealthObject agentHealth, JSONObject result) {

        HealthObject obj = agentHealth.getRpcStatus();

        if (result != null && result.optBoolean("isAgentResponse")) {
            String message = "dsp.fileaudit.health.agent.rpc_no_problem";
            obj.setMessage(message);
            obj.setSeverity(Severity.NO_PROBLEM);
        } else {
            String message = "dsp.fileaudit.health.agent.rpc_trouble";
            obj.setMessage(message);
            obj.setSeverity(Severity.ATTENTION);
        }
    }

    /**
     * Reads the agent status from AgentManager: installed and running is NO_PROBLEM, installed but
     * stopped TROUBLE, and not installed CRITICAL.
     */
    private static void checkAgentRunningStatus(AgentHealthObject agentHealth) {

        HealthObject obj = agentHealth.getRunningStatus();

        try{
            AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentHealth.getAgentID());

            if (agentObj.getIsAgentInstalled()) {
                String stauts = agentObj.getAgentStatus();
                // As in the driver check, the enum value is turned into text so it can be compared
                // with the stored status string.
                if (stauts.equals(AgentAndDriverStatus.AGENT_RUNNING.toValue().toString())) {

                    String message = "dsp.fileaudit.health.agent.agent_running";
                    obj.setMessage(message);
                    obj.setSeverity(Severity.NO_PROBLEM);
                } else {
                    String message = "dsp.fileaudit.health.agent.not_running";
                    obj.setMessage(message);
                    obj.setSeverity(Severity.TROUBLE);//if installed but not running the status will be trouble
                }
            } else {
                String message = "dsp.fileaudit.health.agent.not_installed";
                obj.setMessage(message);
                obj.setSeverity(Severity.CRITICAL); //if not installed the status will be critical
            }
        } catch (Exception e) {
            // A failure while reading the agent object gives TROUBLE with the internal-error
            // message, matching the driver and build checks.
            log.log(Level.SEVERE, "<< AUDIT HEALTH >> -- Exception while getting agent running health", e);

            String message = "dsp.fileaudit.health.agent.internal_error";
            obj.setMessage(message);
            obj.setSeverity(Severity.TROUBLE);
        }
    }
}
